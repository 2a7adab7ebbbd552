/*
 * Lists the type codes PaymentMethodsResponse accepts; UNKNOWN, which PaymentMethod.type gives for
 * unlisted systems, is absent, so such methods are dropped.
 */
package de.norlalin.htd.android.payment

class PaymentTypes {
    companion object {
        val paymentTypes = listOf("POSTDD", "POSTCC", "PREPAY", "COUPON", "PAYPALPEXPRESS", "PAYPAL", "MHP", "GPAY", "POSTPP")

        fun isKnownPaymentType(paymentType: String): Boolean {
            return paymentTypes.contains(paymentType)
        }
    }
}
