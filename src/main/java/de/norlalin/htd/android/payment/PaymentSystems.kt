/*
 * Lists the paymentSystem values PaymentMethodsResponse accepts; each has its own branch in
 * PaymentMethod.type.
 */
package de.norlalin.htd.android.payment

class PaymentSystems {
    companion object {
        val paymentSystems = listOf("LOGPAY", "PAYPAL", "COUPON", "MONHEIM_PASS", "GOOGLE_PAY")

        fun isKnownPaymentSystem(paymentSystem: String): Boolean {
            return paymentSystems.contains(paymentSystem)
        }
    }
}
