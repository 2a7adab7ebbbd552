/*
 * Describes one row for FlexTicketAdapter: a title, and a type that decides its styling and tap
 * handling. An optional product, payment method entry and subtitle default to null.
 */
package de.norlalin.htd.android.lib.flexticket

import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem

class FlexTicketItem(val title: String,
                     val type: ItemType,
                     val product: FlexProduct? = null,
                     val paymentMethod: Screen2ListItem? = null,
                     val subtitle: String? = null
) {
    enum class ItemType {
        INFO, SUBS, SUBS_CANCEL, SUBS_CANCELLED, TICKET, TICKET_UNAVAILABLE, DIVIDER
    }
}
