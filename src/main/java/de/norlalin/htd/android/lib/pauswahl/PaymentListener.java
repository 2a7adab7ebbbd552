/*
 * Callback that receives the PaymentMethod from a payment result.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.payment.PaymentMethod;

public interface PaymentListener {

    public void onPaymentResult(PaymentMethod payment);
}
