/*
 * Shows FlexTicketItem rows in a RecyclerView, all built from one row layout, and sends taps to an
 * ItemActionListener. Binding restyles each recycled row by its type. Dividers lose their text and
 * take the theme button color as background. Cancelled subscriptions and unavailable tickets are
 * dimmed to half opacity. Every other row gets back the background captured when its holder was
 * created. The item list is fixed at construction.
 */
package de.norlalin.htd.android.lib.flexticket

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.ThemeStyler
import de.norlalin.htd.android.lib.flexticket.FlexTicketItem.ItemType

class FlexTicketAdapter(
    private val listItems: List<FlexTicketItem>,
    private val itemClickListener: ItemActionListener
) : RecyclerView.Adapter<FlexTicketAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.txt_title)
        /**
         * Captured once, before any binding changes it, so a holder that showed a divider can get
         * its original background back when reused for another row.
         */
        val defaultBackground: Drawable? = view.background
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val rowItem = layoutInflater.inflate(
            R.layout.menu_row_flex_ticket,
            parent,
            false
        )
        return ViewHolder(rowItem)
    }

    override fun getItemCount(): Int = listItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val flexTicketItem = listItems[position]
        // Set view content.
        if(flexTicketItem.type != ItemType.DIVIDER) {
            holder.titleView.text = flexTicketItem.title
            holder.itemView.background = holder.defaultBackground
        } else {
            holder.titleView.text = null
            holder.itemView.background = ColorDrawable(ThemeStyler.getButtonColor(holder.itemView.context))
        }
        holder.itemView.alpha =
            if (flexTicketItem.type == ItemType.TICKET_UNAVAILABLE || flexTicketItem.type ==
                ItemType.SUBS_CANCELLED) 0.5f else 1.0f
        // Only INFO rows keep the row's compound drawables; all other rows clear them, so a
        // recycled INFO row does not pass its icon on.
        if (flexTicketItem.type != ItemType.INFO)
            holder.titleView.setCompoundDrawables(null, null, null, null)

        // Set click listener.
        holder.itemView.setOnClickListener {
            // The position is captured at bind time. Index 0 triggers the primary action, and
            // every other row, dividers included, triggers the secondary one.
            if(position == 0)
                itemClickListener.onPrimaryAction(flexTicketItem)
            else
                itemClickListener.onSecondaryAction(flexTicketItem)
        }
    }

    interface ItemActionListener {
        fun onPrimaryAction(item: FlexTicketItem)
        fun onSecondaryAction(item: FlexTicketItem)
    }
}
