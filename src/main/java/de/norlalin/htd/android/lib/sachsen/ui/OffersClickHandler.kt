/*
 * Reacts to taps on offer rows by first collecting the menu's groups whose type is Ticket. A row
 * tap, only when a selection exists, opens a ticket-collection screen through the fragment with
 * those groups, the selection, the item and the fragment's pass count. An info tap gathers the
 * tickets of the collections that the item's default valid selection picks for each group, and
 * shows them in a list dialog.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.sachsen.model.Group
import de.norlalin.htd.android.lib.sachsen.model.GroupType
import de.norlalin.htd.android.lib.sachsen.model.Item
import de.norlalin.htd.android.lib.sachsen.model.ParamsMenu
import de.norlalin.htd.android.lib.sachsen.model.Selection
import de.norlalin.htd.android.lib.sachsen.model.Ticket

class OffersClickHandler(private val selection: Selection?, private val menu: ParamsMenu, private val fragment: OffersOverviewFragment): ItemAdapter.OnItemClickListener {
    override fun onItemClick(item: Item) {
        if (selection != null) {
            val ticketGroups = ArrayList<Group>()
            for (group in menu.groups) {
                if (group.groupType == GroupType.Ticket.toString()) {
                    ticketGroups.add(group)
                }
            }
            if (ticketGroups.isNotEmpty()) {
                fragment.openScreen(
                    SmTicketCollectionsFragment.newInstance(
                        ticketGroups,
                        selection,
                        item,
                        fragment.passCount
                    )
                )
            }
        }
    }

    override fun onInfoClick(item: Item) {
        val ticketGroups = ArrayList<Group>()
        for (group in menu.groups) {
            if (group.groupType == GroupType.Ticket.toString()) {
                ticketGroups.add(group)
            }
        }

        val tickets = ArrayList<Ticket>()
        for (ticketGroup in ticketGroups) {
            if (item.defaultValidSelection == null) continue

            // The group's position in selection.groups is the index into
            // item.defaultValidSelection, and groups missing from the selection are skipped.
            val index = selection!!.groups.indexOf(ticketGroup.groupId)
            if (index == -1) continue
            // A value of -1 means this group has no collection; other values are 1-based, so a
            // value of 2 picks ticketCollections[1].
            if (ticketGroup.ticketCollections.isNotEmpty() && item.defaultValidSelection!![index] != -1) {
                val collection = ticketGroup.ticketCollections[item.defaultValidSelection!![index] - 1]
                if (collection.tickets.isNotEmpty()) {
                    for (ticket in collection.tickets) {
                        tickets.add(ticket)
                    }
                }
            }
        }

        // No dialog appears when no tickets were gathered.
        if (tickets.isNotEmpty()) {
            InfoDialogs.showTicketList(fragment.requireContext(), tickets)
        }
    }
}
