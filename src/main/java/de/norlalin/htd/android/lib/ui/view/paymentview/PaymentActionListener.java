package de.norlalin.htd.android.lib.ui.view.paymentview;

/**
 * Codes sent by PaymentView: 0 means add payment method, 1 means view closed.
 */
public interface PaymentActionListener {
    /**
     * calls on any user action
     *
     * @param action - type of action
     */
    void onPaymentAction(int action);
}
