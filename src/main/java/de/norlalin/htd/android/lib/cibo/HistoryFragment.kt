/*
 * Lists the user's tickets from the past month, grouped by departure day. loadTickets builds the
 * time window and asks CheckInManager.controller for up to 100 tickets. showTickets groups them by
 * formatted date and installs HistoryAdapter on the list. Each day row expands on tap into a
 * nested list backed by TripAdapter.
 */
package de.norlalin.htd.android.lib.cibo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.util.DateUtil

import java.util.Calendar

import net.mentz.cibo.MyTicket

class HistoryFragment : BaseFragment() {

    /**
     * The window ends today at 23:59:59 and starts one month earlier at the same time of day. For
     * example, day 15 at 23:59:59 is paired with day 15 of the previous month.
     */
    fun loadTickets() {
        onProgress("Loading")

        val now = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
        }
        val endDate = DateUtil.formatIsoDateTime(now)

        // apply changes the same Calendar rather than a copy, so endDate must be formatted before
        // this line or both bounds would move back a month.
        val lastMonth = now.apply { add(Calendar.MONTH, -1) }
        val startDate = DateUtil.formatIsoDateTime(lastMonth)

        // Asks for offset 0 and at most 100 tickets. Tickets are shown only when the list is
        // non-empty, any error opens a dialog, and the progress indicator is hidden in every
        // callback.
        CheckInManager.controller?.getMyTickets(startDate, endDate, 0, 100) { tickets, throwable ->
            if (tickets?.isNotEmpty() == true) {
                showTickets(tickets)
            }
            throwable?.let {
                ErrorDialogs.showErrorMessage(context, it.message)
            }
            hideProgress()
        }
    }

    /**
     * LinkedHashMap keeps each date key in first-seen order. Reversing shows the last-seen date
     * first: departures on d1, d1, d2 give keys [d1, d2] and rows [d2, d1].
     */
    fun showTickets(tickets: List<MyTicket>) {
        val groupedTickets = LinkedHashMap<String, ArrayList<MyTicket>>()
        for (ticket in tickets) {
            val stringDate = DateUtil.formatDatePadded(DateUtil.parseXmlDateTime(ticket.departure))
            if (!groupedTickets.containsKey(stringDate)) {
                groupedTickets[stringDate] = ArrayList()
            }
            groupedTickets[stringDate]?.add(ticket)
        }
        // With no tickets, any adapter already on the list stays in place.
        if (groupedTickets.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.history_list)?.adapter =
                    HistoryAdapter(LinkedHashMap(groupedTickets.toList().reversed().toMap()))
        }
    }

    /**
     * Each row is one date key, looked up by position in the key order, so the map passed in must
     * keep a stable order.
     */
    class HistoryAdapter(val items: HashMap<String, ArrayList<MyTicket>>) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cibo_history_list, parent, false)
            return HistoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
            val key = items.keys.toList()[position]
            holder.titleView.text = key
            holder.tripsList.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.VERTICAL, false)
            // A recycled holder may have been expanded for another date, so every bind starts
            // collapsed.
            holder.tripsContainer.visibility = View.GONE
            // Holders are reused, so the divider is added only once per nested list.
            if (holder.tripsList.itemDecorationCount == 0) {
                holder.tripsList.addItemDecoration(DividerItemDecoration(holder.itemView.context, DividerItemDecoration.VERTICAL))
            }
            // Expanding builds a fresh TripAdapter for that date and sets the icon rotation to 0.
            // Collapsing hides the card and rotates the icon to 180.
            holder.collapseContainer.setOnClickListener {
                if (holder.tripsContainer.visibility == View.GONE) {
                    holder.collapseIcon.rotation = 0f
                    holder.tripsList.adapter = items[key]?.let { list -> TripAdapter(list) }
                    holder.tripsContainer.visibility = View.VISIBLE
                } else {
                    holder.collapseIcon.rotation = 180f
                    holder.tripsContainer.visibility = View.GONE
                }
            }
        }

        class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = itemView.findViewById(R.id.txt_title)
            val tripsList: RecyclerView = itemView.findViewById(R.id.trips_list)
            val tripsContainer: CardView = itemView.findViewById(R.id.trips_container)
            val collapseContainer: FrameLayout = itemView.findViewById(R.id.collapse_container)
            val collapseIcon: ImageView = itemView.findViewById(R.id.collapse_icon)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cibo_history, container, false)
    }

    override fun onResume() {
        super.onResume()
        setHeaderTitle(getString(R.string.lbl_cibo_billing))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.history_list)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.history_list)?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        // Tickets load only when ensureAuthorized returns true; otherwise the list stays empty.
        if (CheckInManager.ensureAuthorized()) loadTickets()
    }

    override fun getScreenName(): String {
        return "CiBo History"
    }
}
