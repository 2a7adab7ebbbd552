/*
 * Shows a list of priced items in a RecyclerView, one inflated offer row per item, and passes taps
 * on to a listener. onBindViewHolder fills each row's title, multi-line subtext and price from the
 * item at that position. It then attaches two click handlers, one on the whole row and one on its
 * info view, which call onItemClick and onInfoClick with that item.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.sachsen.model.Item

class ItemAdapter(val listItems: List<Item>, val itemClickListener: OnItemClickListener) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_offer, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listItems[position]
        holder.titleView.text = item.name
        // A null subtext leaves the view empty, and each ", " becomes a line break, so "A, B"
        // shows on two lines.
        holder.subtextView.text = item.subtext?.replace(", ", "\n")
        holder.priceView.text = "${item.priceTag} Euro"
        // Listeners are set again on every bind because holders are recycled for other positions,
        // and the captured item keeps each click tied to the row currently shown.
        holder.itemView.setOnClickListener { onItemClicked(item, it) }
        holder.infoView.setOnClickListener { onInfoClicked(item, it) }
    }

    private fun onItemClicked(item: Item, view: View) {
        itemClickListener.onItemClick(item)
    }

    private fun onInfoClicked(item: Item, view: View) {
        itemClickListener.onInfoClick(item)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.offer_title)
        val subtextView: TextView = view.findViewById(R.id.offer_name)
        val priceView: TextView = view.findViewById(R.id.offer_price)
        val infoView: View = view.findViewById(R.id.offer_info)
    }

    interface OnItemClickListener {
        fun onItemClick(item: Item)
        fun onInfoClick(item: Item)
    }

}
