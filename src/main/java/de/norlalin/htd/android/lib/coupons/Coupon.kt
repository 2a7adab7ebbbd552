/*
 * Holds one coupon read from a coupon XML element by the Simple XML framework; strict = false
 * ignores unknown elements and required = false leaves a missing field at its default. It also
 * builds a short value-and-currency label and a multi-line summary whose validity part depends on
 * whether the coupon was cashed in.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import android.text.TextUtils
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import java.io.Serializable

@Root(name = "coupon", strict = false)
class Coupon : XmlObject(), Serializable {

    /**
     * Defaults to an empty string, unlike the other fields, which default to null.
     */
    @get:Element(name = "value", required = false)
    @set:Element(name = "value", required = false)
    var value: String = ""

    @get:Element(name = "currency", required = false)
    @set:Element(name = "currency", required = false)
    var currency: String? = null
    @get:Element(name = "dateOfPurchase", required = false)
    @set:Element(name = "dateOfPurchase", required = false)
    var dateOfPurchase: String? = null
    @get:Element(name = "validUntilDate", required = false)
    @set:Element(name = "validUntilDate", required = false)
    var validUntilDate: String? = null
    @get:Element(name = "validFromDate", required = false)
    @set:Element(name = "validFromDate", required = false)
    var validFromDate: String? = null
    @get:Element(name = "validRegionToUse", required = false)
    @set:Element(name = "validRegionToUse", required = false)
    var validRegionToUse: String? = null
    @get:Element(name = "couponCode", required = false)
    @set:Element(name = "couponCode", required = false)
    var couponCode: String? = null
    @get:Element(name = "orgId", required = false)
    @set:Element(name = "orgId", required = false)
    var orgId: String? = null
    @get:Element(name = "cashInDate", required = false)
    @set:Element(name = "cashInDate", required = false)
    var cashInDate: String? = null

    fun getShortDescription(): String {
        return "$value $currency"
    }

    /**
     * Valid while cashInDate is null or empty; any cash-in date makes it invalid.
     */
    fun isValid(): Boolean {
        return TextUtils.isEmpty(cashInDate)
    }

    fun getFormattedMessage(context: Context): String {
        // Concatenation writes a null field as the text null.
        var message = context.getString(R.string.lbl_coupon_purchase_value) + ": " +
                value + ' ' + currency + '\n' +
                context.getString(R.string.lbl_coupon_purchase_code) + ": " + couponCode + '\n' +
                context.getString(R.string.lbl_coupon_purchase_date_of_purchase) + ": " + dateOfPurchase + '\n'

        // Uncashed coupons list the optional valid-from date and the valid-until date; cashed ones
        // list only the cash-in date.
        message += if (isValid()) {
            var validityMessage = ""
            if (StringUtils.isValid(validFromDate)) {
                validityMessage += context.getString(R.string.lbl_coupon_purchase_valid_from) + ": " + validFromDate + "\n"
            }

            validityMessage += context.getString(R.string.lbl_coupon_purchase_valid_until) + ": " + validUntilDate + '\n'
            validityMessage
        } else {
            context.getString(R.string.lbl_coupon_purchase_date_of_cashin) + ": " + cashInDate + "\n"
        }

        // The region line is added in both branches.
        message += context.getString(R.string.lbl_coupon_purchase_valid_in) + ": " + validRegionToUse + '\n'

        return message
    }
}
