/*
 * Maps the XML list of purchased coupons, parsing each entry as a Coupon.
 */
package de.norlalin.htd.android.lib.coupons

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "purchasedCouponsListProcessResponse", strict = false)
class CouponListResponse : XmlObject() {

    /**
     * Null, not empty, when the coupons element is absent.
     */
    @get:ElementList(name = "coupons", required = false)
    @set:ElementList(name = "coupons", required = false)
    var coupons: List<Coupon>? = null
}
