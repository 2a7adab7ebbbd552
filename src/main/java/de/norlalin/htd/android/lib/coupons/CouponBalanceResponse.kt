/*
 * Maps the XML reply to a coupon balance query onto an optional currency and balance, both left as
 * raw strings and null when absent.
 */
package de.norlalin.htd.android.lib.coupons

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "getUserCouponBalanceProcessResponse", strict = false)
class CouponBalanceResponse : XmlObject() {

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null

    @get:Element(name = "balance", required = false)
    @set:Element(name = "balance", required = false)
    var balance: String? = null

}
