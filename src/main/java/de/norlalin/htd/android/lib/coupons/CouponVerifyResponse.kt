/*
 * Maps the XML reply to a coupon-code check onto optional string fields and renders them as a
 * multi-line summary. Unlike the purchase reply, the purchase-date line depends on
 * StringUtils.isValid, just like the valid-from line; the value, code, valid-until and region
 * lines are written in every case.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "verifyCouponCodeProcessResponse", strict = false)
class CouponVerifyResponse : XmlObject() {

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null

    @get:Element(name = "dateOfPurchase", required = false)
    @set:Element(name = "dateOfPurchase", required = false)
    var dateOfPurchase: String? = null

    @get:Element(name = "validFromDate", required = false)
    @set:Element(name = "validFromDate", required = false)
    var validFromDate: String? = null

    @get:Element(name = "validUntilDate", required = false)
    @set:Element(name = "validUntilDate", required = false)
    var validUntilDate: String? = null

    @get:Element(name = "validRegionToUse", required = false)
    @set:Element(name = "validRegionToUse", required = false)
    var validRegionToUse: String? = null

    @get:Element(name = "value", required = false)
    @set:Element(name = "value", required = false)
    var value: String? = null

    @get:Element(name = "couponCode", required = false)
    @set:Element(name = "couponCode", required = false)
    var couponCode: String? = null

    fun getFormattedMessage(context: Context): String {

        val sb = StringBuilder()

        // A null value or currency is appended as the text null.
        sb.append(context.getString(R.string.lbl_coupon_purchase_value)).append(": ")
                .append(value).append(' ').append(currency).append('\n')

        sb.append(context.getString(R.string.lbl_coupon_purchase_code)).append(": ")
                .append(couponCode).append('\n')
        if (StringUtils.isValid(dateOfPurchase)) {
            sb.append(context.getString(R.string.lbl_coupon_purchase_date_of_purchase)).append(": ").append(dateOfPurchase).append('\n')
        }

        if (StringUtils.isValid(validFromDate)) {
            sb.append(context.getString(R.string.lbl_coupon_purchase_valid_from)).append(": ").append(validFromDate).append('\n')
        }
        // Written unconditionally, so a missing date appears as null.
        sb.append(context.getString(R.string.lbl_coupon_purchase_valid_until)).append(": ").append(validUntilDate).append('\n')

        sb.append(context.getString(R.string.lbl_coupon_purchase_valid_in)).append(": ").append(validRegionToUse).append('\n')
        return sb.toString()
    }
}
