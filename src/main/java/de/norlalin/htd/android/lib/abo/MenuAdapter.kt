/*
 * Fills a RecyclerView with one row per string, shows the icon only on the row at selectedPosition
 * and reports the tapped row's text to the MenuItemClickListener.
 */
package de.norlalin.htd.android.lib.abo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R

class MenuAdapter(val items : List<String>, private val selectedPosition : Int, private val menuItemClickListener: MenuItemClickListener)
    : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val v: View = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.menu_row_dt_abo, parent, false)
        return MenuViewHolder(v)
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item: String = items[position]
        holder.titleView.text = item
        // GONE rather than INVISIBLE lets unselected rows drop the icon's space. A
        // selectedPosition outside 0 until items.size, such as -1, marks no row.
        holder.iconView.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
        // The listener is replaced on every bind because holders are recycled, and it captures
        // this bind's position.
        holder.itemView.setOnClickListener{
            menuItemClickListener.onItemSelected(items[position])
        }
    }

    class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById<TextView>(R.id.txt_title)
        val iconView: View = itemView.findViewById<AppCompatImageView>(R.id.dt_icon)
    }
}
