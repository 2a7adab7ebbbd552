/*
 * Shows a vertical list of ticket groups, where each row displays the chosen ticket collection of
 * its group and a nested TicketAdapter lists that collection's tickets. selectionMap, keyed by
 * group id, holds the chosen collection index per group. setSelectedIndex writes it, and every
 * bind and the selectedTickets getter read it, so each group needs an entry before it is bound.
 * Removing a ticket in a nested list changes the shared listItems and collection lists, reports
 * through ItemClickListener, then rebinds the whole outer list, which builds fresh nested
 * adapters.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.sachsen.model.Group
import de.norlalin.htd.android.lib.sachsen.model.Ticket

/**
 * listItems and selectionMap are kept as the same objects the caller passed in, so removals and
 * selections made here are visible to the caller.
 */
class CollectionAdapter(val context: Context, private val listItems: MutableList<Group>, private val itemClickListener: ItemClickListener, val selectionMap: HashMap<Int,Int>) : RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder>() {

    override fun getItemCount(): Int {
        return listItems.size
    }
    /**
     * Lets the nested TicketAdapter hand the tapped row's position back to the outer adapter,
     * which owns the list changes.
     */
    interface OnItemRemovedListener{
        fun onTicketRemoved(position: Int)
    }

    /**
     * groupCount is the number of groups at the time the outer row was bound; together with
     * tickets.size it decides whether the remove icon is shown.
     */
    class TicketAdapter(val tickets: MutableList<Ticket>, val onItemRemovedListener: OnItemRemovedListener, val groupCount: Int): RecyclerView.Adapter<TicketAdapter.TicketViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_ticket_in_group, parent, false)
            return TicketViewHolder(itemView)
        }
        override fun getItemCount(): Int {
            return tickets.size
        }

        override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
            val ticket = tickets[position]
            // Setting VISIBLE in the other branch is needed because a recycled holder may still be
            // GONE from an earlier row with no traveler text.
            if(ticket.travelerText.isNullOrEmpty()){
                holder.passenger.visibility = View.GONE
            }else{
                holder.passenger.visibility = View.VISIBLE
                holder.passenger.text = ticket.travelerText
            }

            holder.ticketName.text = ticket.displayText
            // The listener receives the bind-time position, which the outer adapter uses as the
            // index to remove from tickets.
            holder.ticketRemove.setOnClickListener{
                onItemRemovedListener.onTicketRemoved(position)
            }
            // The only ticket of the only group cannot be removed
            if(groupCount == 1 && tickets.size == 1){
                holder.ticketRemove.visibility = View.GONE
            }else{
                holder.ticketRemove.visibility = View.VISIBLE
            }
        }


        class TicketViewHolder(view: View): RecyclerView.ViewHolder(view){
            val passenger: TextView = itemView.findViewById(R.id.passenger)
            val ticketName: TextView = itemView.findViewById(R.id.ticket_name)
            val ticketRemove: ImageView = itemView.findViewById(R.id.ticket_remove)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_ticket_collection, parent, false)
        return CollectionViewHolder(itemView)
    }
    /**
     * Throws a NullPointerException when selectionMap has no entry for the group's groupId, so
     * every group must be registered before it is bound or selectedTickets is read.
     */
    fun selectedIndexOf(group: Group): Int {
        return selectionMap[group.groupId]!!
    }

    /**
     * The index is not checked against the group's ticketCollections; an out-of-range value fails
     * later with IndexOutOfBoundsException in onBindViewHolder or selectedTickets.
     * notifyDataSetChanged rebinds every row.
     */
    fun setSelectedIndex(group: Group, index: Int) {
        selectionMap[group.groupId] = index
        notifyDataSetChanged()
    }

    /**
     * Walks the groups in list order and gathers the tickets of each group's chosen collection.
     * Example: group A's chosen tickets have ids x and null, group B's have x and y; the result is
     * x, the null-id ticket, then y, and B's x is skipped.
     */
    val selectedTickets: ArrayList<Ticket>
        get() {
            val list = ArrayList<Ticket>()
            val ticketIds = ArrayList<String>()
            for(group in listItems){
                val groupIndex = selectedIndexOf(group)
                val selectedTickets = group.ticketCollections[groupIndex].tickets
                // Tickets with an id are added only once, tickets without one always
                for(ticket in selectedTickets){
                    if(ticket.id != null && !ticketIds.contains(ticket.id)){
                        ticketIds.add(ticket.id!!)
                        list.add(ticket)
                    }else if(ticket.id == null){
                        list.add(ticket)
                    }
                }
            }
            return list
        }

    override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
        // The group is picked by holder.adapterPosition, while the position argument is what later
        // reaches onCollectionChanged.
        val group = listItems[holder.adapterPosition]
        val selectedIndex = selectedIndexOf(group)
        val ticketCollection = group.ticketCollections[selectedIndex]
        // A null name leaves the text null; otherwise each " bis " becomes a line break followed
        // by "bis ", splitting the name over lines.
        holder.collectionFrom.text = group.name?.replace(" bis ", "\nbis ")
        // Example: 3 tickets with totalPrice 12.5 give "3 " followed by the mb_Tickets string and
        // ": 12.5 Euro"; exactly one ticket uses the title_Ticket string instead.
        var description = ticketCollection.tickets.size.toString()
        if(ticketCollection.tickets.size == 1){
            description +=" ${context.getString(R.string.title_Ticket)}: ${ticketCollection.totalPrice} Euro"
        }else{
            description +=" ${context.getString(R.string.mb_Tickets)}: ${ticketCollection.totalPrice} Euro"
        }
        // A new layout manager and nested adapter are made on every bind, so a nested list keeps
        // no state from the row the holder showed before.
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        holder.ticketList.layoutManager = linearLayoutManager
        holder.ticketList.adapter = TicketAdapter(ticketCollection.tickets as MutableList<Ticket>, object: OnItemRemovedListener{
            override fun onTicketRemoved(removedItemIndex: Int) {
                // Removing the last ticket of a collection removes its group, unless it is the only group
                if(ticketCollection.tickets.size == 1){
                    if(listItems.size > 1){
                        listItems.removeAt(holder.adapterPosition)
                    }else{
                        // With one group holding one ticket, nothing is removed and no callback
                        // fires.
                        return
                    }
                }
                // The callback runs before the ticket leaves the collection; notifyDataSetChanged
                // then rebinds all groups, which also gives each nested adapter the new
                // groupCount.
                itemClickListener.onCollectionChanged(position)
                ticketCollection.tickets.removeAt(removedItemIndex)
                notifyDataSetChanged()
            }

        }, listItems.size)
        holder.collectionDescription.text = description
        holder.editButton.setOnClickListener {
            itemClickListener.onGroupCollectionSelected(group, selectedIndex)
        }
        holder.collectionInfo.setOnClickListener {
            itemClickListener.onInfoRequested(ticketCollection.tickets)
        }
    }



    /**
     * The child views are looked up once per holder and reused across binds.
     */
    class CollectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val collectionFrom: TextView = itemView.findViewById(R.id.collection_from)
        val ticketList: RecyclerView = itemView.findViewById(R.id.ticket_list)
        val collectionDescription: TextView = itemView.findViewById(R.id.collection_description)
        val editButton: ImageView = itemView.findViewById(R.id.edit_btn)
        val collectionInfo: View = itemView.findViewById(R.id.collection_info)
    }
    /**
     * onCollectionChanged gets the outer row position of a removal, onGroupCollectionSelected the
     * group with its collection index from bind time, and onInfoRequested the tickets of the
     * tapped row.
     */
    interface ItemClickListener{
        fun onGroupCollectionSelected(group: Group, selectionIndex: Int)
        fun onCollectionChanged(position: Int)
        fun onInfoRequested(tickets: List<Ticket>)
    }

}
