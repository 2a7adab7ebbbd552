/*
 * Single-method callback with a typed result, used by LogPayManager.checkRegistration.
 */
package de.norlalin.htd.android.payment.logpay;

public interface ResultCallback<T> {
    void onResult(T result);
}
