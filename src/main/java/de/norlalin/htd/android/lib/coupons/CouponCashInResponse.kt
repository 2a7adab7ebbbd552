/*
 * Maps the XML reply to a coupon cash-in onto the resulting currency and balance, both optional
 * strings left null when absent.
 */
package de.norlalin.htd.android.lib.coupons

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "cashinCouponProcessResponse", strict = false)
class CouponCashInResponse : XmlObject() {

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null

    @get:Element(name = "balance", required = false)
    @set:Element(name = "balance", required = false)
    var balance: String? = null
}
