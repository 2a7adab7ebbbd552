/*
 * Lists stops in a RecyclerView and puts a check mark on the selected one. Tapping a row marks
 * that stop as selected, redraws every row so the mark moves, and then passes the stop to the
 * listener.
 */
package de.norlalin.htd.android.lib.cibo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.norlalin.htd.android.lib.R

import net.mentz.cibo.Stop

class StopListAdapter(items: List<Stop>, private val clickListener: StopClickListener) :
    RecyclerView.Adapter<StopListAdapter.StopViewHolder>() {

    /**
     * Replacing the list redraws every row. selectedStop is kept, so a stop in the new list with
     * the same name stays checked.
     */
    var stops: List<Stop> = items
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Setting this directly does not redraw any rows. The check marks only refresh after a tap or
     * a new stops list.
     */
    var selectedStop: Stop? = null

    override fun getItemCount(): Int = stops.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_stop, parent, false)
        return StopViewHolder(view)
    }

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        val stop = stops[position]
        holder.title.text = stop.name

        // Rows are matched by name, not by identity, so two stops with the same name are both
        // checked.
        holder.checkIcon.visibility = if (selectedStop?.name == stop.name) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            this.selectedStop = stop
            notifyDataSetChanged()
            clickListener.onStopSelected(stop)
        }
    }

    interface StopClickListener {
        fun onStopSelected(stop: Stop)
    }

    class StopViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = itemView.findViewById(R.id.txt_title)
        val checkIcon: ImageView = itemView.findViewById(R.id.check_icon)
    }
}
