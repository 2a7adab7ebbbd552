/*
 * Lists ticket collections as selectable cards that show the ticket count, the summed price and
 * the ticket names. selectedPosition marks the highlighted card. A click reports the collection's
 * tickets and position to the listener, stores the new selection and rebinds every item so the old
 * highlight is cleared. An info button opens a dialog with the collection's ticket list.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.sachsen.model.Ticket
import de.norlalin.htd.android.lib.sachsen.model.TicketCollection
import java.math.BigDecimal

class TicketCollectionAdapter(
    val listItems: List<TicketCollection>,
    private val itemClickListener: OnCollectionClickListener,
    var selectedPosition: Int
) : RecyclerView.Adapter<TicketCollectionAdapter.VariantViewHolder>() {

    /**
     * Adds each ticket's decimal price starting from zero, so an empty list yields 0, and prices
     * 2.50 and 3.00 give 5.50.
     */
    fun sumPrice(tickets: List<Ticket>): BigDecimal {
        var total = BigDecimal(0)
        if (tickets.isNotEmpty()) {
            for (ticket in tickets) {
                total = total.add(ticket.decimalPrice())
            }
        }
        return total
    }

    override fun getItemCount(): Int = listItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VariantViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ticket_variant, parent, false)
        return VariantViewHolder(view)
    }

    override fun onBindViewHolder(holder: VariantViewHolder, position: Int) {
        val ticketCollection = listItems[position]
        // For example, two tickets at 2.50 and 3.00 render as 2 Tickets: 5.50 Euro.
        holder.descriptionView.text = "${ticketCollection.tickets.size} Tickets: ${sumPrice(ticketCollection.tickets)} Euro"
        holder.ticketsTextView.text = joinTicketNames(ticketCollection.tickets)
        holder.itemView.setOnClickListener {
            // The position is captured at bind time, and the full refresh below redraws both the
            // old and the new selected card.
            itemClickListener.onCollectionSelected(ticketCollection.tickets, position)
            selectedPosition = position
            notifyDataSetChanged()
        }
        holder.infoView.setOnClickListener {
            InfoDialogs.showTicketList(
                it.context, ticketCollection.tickets
            )
        }
        // The colored border marks the selected position, and every other card gets the gray
        // border.
        val selectionBG = if (position == selectedPosition) R.drawable.bg_with_border_colored else R.drawable.bg_with_border_gray
        holder.itemView.setBackgroundDrawable(ResourcesCompat.getDrawable(holder.itemView.context.resources, selectionBG, null))
    }

    /**
     * Each name is followed by a newline, including the last one, and an empty list gives an empty
     * string.
     */
    fun joinTicketNames(tickets: List<Ticket>): String {
        var text = ""
        for (ticket in tickets) {
            text += ticket.displayText + "\n"

        }
        return text
    }

    class VariantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descriptionView: TextView = itemView.findViewById(R.id.variant_description)
        val ticketsTextView: TextView = itemView.findViewById(R.id.variant_tickets_text)
        val infoView: View = itemView.findViewById(R.id.collection_info)
    }

    /**
     * Implemented by the caller to react when a card is tapped.
     */
    interface OnCollectionClickListener {
        fun onCollectionSelected(tickets: List<Ticket>, position: Int)
    }
}
