/*
 * Reads the payment-methods response into a filtered list of PaymentMethod objects and an optional
 * notification, then answers availability queries over that list. The constructor runs parse,
 * which descends into a fetchPaymentMethodsUnifiedResponse child when one exists and keeps each
 * parsed method only if both its paymentSystem and its derived type are known. The filtered views
 * and the counts all read the list filled there.
 */
package de.norlalin.htd.android.payment

import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.XmlSerializer
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class PaymentMethodsResponse(n: Node) {
    val paymentMethods: ArrayList<PaymentMethod> = ArrayList()
    var notification: String? = null

    init {
        parse(n)
    }

    fun parse(node: Node?) {
        // A null node throws NullPointerException here; when no fetchPaymentMethodsUnifiedResponse
        // child exists, the node's own children are read instead.
        var nodelist1 = node!!.childNodes
        var nodelist: NodeList
        var i = 0

        //Abstraktionebene überspringen
        var n = nodelist1.length

        if (n > 0) {
             loop@ do {
                if (nodelist1.item(i++).nodeName == "fetchPaymentMethodsUnifiedResponse") {
                    nodelist1 = nodelist1.item(i - 1).childNodes
                    break@loop
                }

            } while (i < n)
        }
        nodelist = nodelist1

        n = nodelist.length
        i = 0
        //Payment auslesen

        if (n > 0) {
            loop@ do {
               val child :Node= nodelist.item(i++)
                if (child.nodeType == Node.ELEMENT_NODE) {
                    if (child.nodeName == "paymentMethod") {
                        val method = PaymentMethod(child)
                        // Keep only payment methods with a known payment system and a known payment type
                        if (PaymentSystems.isKnownPaymentSystem(method.paymentSystem)  && PaymentTypes.isKnownPaymentType(method.type) ) {
                            paymentMethods.add(method)
                        }
                    } else if (child.nodeName == "notification") {
                        // If several notification elements appear, the last one wins.
                        notification = XmlSerializer.getNodeText(child);
                    }
                }
            } while (i<n)
        }
    }

    val logPayMethods: ArrayList<PaymentMethod> get() {
        val payments = ArrayList<PaymentMethod>()
        for (um in paymentMethods) {
            if (um.paymentSystem == "LOGPAY") {
                payments.add(um)
            }
        }
        return payments
    }

    val paymentMethodsExceptCoupon: ArrayList<PaymentMethod> get() {
        val list = ArrayList<PaymentMethod>()
        for (um in paymentMethods) {
            // Filters on paymentSystem rather than type, so only COUPON-system methods are left
            // out.
            if (um.paymentSystem != "COUPON") {
                list.add(um)
            }
        }
        return list
    }


    fun hasRequiredPaymentTypes(): Boolean {
            // Needs at least five POSTCC and five POSTDD methods and one PREPAY; when the
            // organisation features enable PayPal, one PAYPAL and one PAYPALPEXPRESS are also
            // required. For example, counts of 5, 5 and 1 with PayPal disabled give true.
            return isPaymentTypeAvailable("POSTCC") && isPaymentTypeAvailable("POSTDD") &&
                    isPaymentTypeAvailable("PREPAY") && !(ProcessDataHandler.getOrganisationFeatures().isPayPalEnabled() && (!isPaymentTypeAvailable("PAYPALPEXPRESS") || !isPaymentTypeAvailable("PAYPAL")))

        }

    fun isPaymentTypeAvailable(type: String): Boolean {
        // Types other than these five give false even when present, such as COUPON; contains
        // answers plain presence.
        return when (type) {
            "PAYPAL" -> countByType(type) >= 1
            "POSTCC" -> countByType(type) >= 5
            "POSTDD" ->   countByType(type) >=  5
             "PREPAY" -> countByType(type) >= 1
             "PAYPALPEXPRESS" ->  countByType(type) >= 1
            else -> false
        }
    }

    fun countByType(type: String): Int {
        val list = ArrayList<PaymentMethod>()
        for (e:PaymentMethod in paymentMethods) {
            // Matches the derived type, so a PayPal method counts as PAYPAL or PAYPALPEXPRESS
            // depending on billingAgreement.
            if (e.type == type) {
                list.add(e)
            }
        }
        return list.size
    }

    fun contains(type: String): Boolean {
        return countByType(type) > 0
    }
}
