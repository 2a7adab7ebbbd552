/*
 * Callback that receives a message together with a SUCCESS or FAIL Outcome.
 */
package de.norlalin.htd.android.payment.logpay;

public interface ResultListener {
    void onResult(String message, Outcome outcome);
}
