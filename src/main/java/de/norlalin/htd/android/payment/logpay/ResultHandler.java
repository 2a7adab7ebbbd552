/*
 * Typed result callback; LogPayManager calls the optional onFinished when a feature fetch reports
 * an error.
 */
package de.norlalin.htd.android.payment.logpay;

public abstract class ResultHandler<T> {
    public abstract void onResult(T result);

    public void onFinished() {
    }
}
