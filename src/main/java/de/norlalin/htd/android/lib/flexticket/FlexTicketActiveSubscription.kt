/*
 * Maps the activeSubscription element of a subscription status response onto an end date, a
 * product id and a status, each null when absent. The companion holds ACTIVE and CANCELLED as
 * constants, but the parser accepts any status text.
 */
package de.norlalin.htd.android.lib.flexticket

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name="activeSubscription", strict=false)
class FlexTicketActiveSubscription: XmlObject() {

    companion object {
        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_CANCELLED = "CANCELLED"
    }

    @get:Element(name = "endDate", required = false)
    @set:Element(name = "endDate", required = false)
    var endDate: String? = null

    @get:Element(name = "productId", required = false)
    @set:Element(name = "productId", required = false)
    var productId: String? = null

    @get:Element(name = "status", required = false)
    @set:Element(name = "status", required = false)
    var status: String? = null
}
