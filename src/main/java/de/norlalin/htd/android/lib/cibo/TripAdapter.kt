/*
 * Lists MyTicket entries in a RecyclerView, one row each. Each row has a title with the trip label
 * and date and a subtitle with origin, destination and the price in German currency format.
 */
package de.norlalin.htd.android.lib.cibo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.DateUtil
import java.text.NumberFormat
import java.util.Locale
import net.mentz.cibo.MyTicket

class TripAdapter(private val tickets: List<MyTicket>) :
    RecyclerView.Adapter<TripAdapter.TripViewHolder>() {

    class TripViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.txt_title)
        val subtitleView: TextView = itemView.findViewById(R.id.txt_subtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cibo_trip, parent, false)
        return TripViewHolder(view)
    }

    override fun getItemCount(): Int = tickets.size

    override fun onBindViewHolder(
        holder: TripViewHolder,
        position: Int,
    ) {
        val ticket = tickets[position]

        val departureDate = DateUtil.parseXmlDateTime(ticket.departure)
        val arrivalDate = DateUtil.parseXmlDateTime(ticket.arrival)
        // orderStatus 1 shows only the departure date and time in minutes; any other status shows
        // the departure–arrival interval.
        val dateTime =
            if (ticket.orderStatus == 1) DateUtil.formatDateTimeMinutes(departureDate) else DateUtil.formatIntervalText(
                departureDate,
                arrivalDate
            )

        holder.titleView.text =
            "${holder.itemView.context.getString(R.string.lbl_trip)}: $dateTime"

        // The destination is left out only when it is empty and orderStatus is 1; in every other
        // case " - " and the destination are appended. The price is formatted for Locale.GERMANY,
        // so 2.5 becomes "2,50 €".
        holder.subtitleView.text =
            "${ticket.origin} ${if (ticket.destination.isNullOrEmpty() && ticket.orderStatus == 1) "" else "- ${ticket.destination}"} \n${
                holder.itemView.context.getString(R.string.lbl_Preis)
            } ${
                NumberFormat.getCurrencyInstance(Locale.GERMANY)
                    .format(ticket.price)
            }"
    }
}
