/*
 * Callback pair reporting a merchant id, or a reason on failure.
 */
package de.norlalin.htd.android.payment.logpay;

public interface MerchantIdListener {

    void onSuccess(String merchantId);

    void onFailure(String reason);
}
