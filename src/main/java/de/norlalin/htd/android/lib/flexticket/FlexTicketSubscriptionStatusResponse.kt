/*
 * Maps the subscription status response onto an optional active subscription and a list of
 * available products. The products are read from product entries inside availableProducts. Both
 * fields stay null when absent. getActiveProductId folds every missing case into a single fallback
 * string.
 */
package de.norlalin.htd.android.lib.flexticket

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name="getSubscriptionStatusProcessResponse", strict=false)
class FlexTicketSubscriptionStatusResponse: XmlObject() {

    @get:Element(name = "activeSubscription", required = false)
    @set:Element(name = "activeSubscription", required = false)
    var activeSubscription: FlexTicketActiveSubscription? = null

    @get:ElementList(entry = "product", name = "availableProducts", required = false)
    @set:ElementList(entry = "product", name = "availableProducts", required = false)
    var availableProducts: List<FlexProduct>? = null

    fun getActiveProductId(): String? {
        // falls back to "NO_PRODUCT" when there is no active subscription or it has no product id
        return activeSubscription?.productId ?: "NO_PRODUCT"
    }
}
