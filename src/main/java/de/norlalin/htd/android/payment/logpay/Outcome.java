/*
 * Two-valued result that ResultListener.onResult receives with a message.
 */
package de.norlalin.htd.android.payment.logpay;

public enum Outcome {
    SUCCESS,
    FAIL
}
