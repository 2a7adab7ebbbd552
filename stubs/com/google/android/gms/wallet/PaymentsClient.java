// Stand-in for com.google.android.gms.wallet.PaymentsClient (play-services-wallet, not served here).
// As a billing stand-in it answers "not ready" and hands out no payment data, unless a test's own
// call to setReadyToPay / setPaymentData says otherwise.
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean readyToPay = false;
    private static String paymentDataJson = null;

    private final Activity activity;
    private final Wallet.WalletOptions options;

    PaymentsClient(Activity activity, Wallet.WalletOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** For tests only: whether isReadyToPay succeeds. */
    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    /** For tests only: the token JSON loadPaymentData pays with; null means the sheet is cancelled. */
    public static void setPaymentData(String json) {
        paymentDataJson = json;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        if (readyToPay) {
            return Tasks.forResult(true);
        }
        return Tasks.forException(new ApiException(new Status(8, "Google Pay is not available")));
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (paymentDataJson == null) {
            return Tasks.forCanceled();
        }
        return Tasks.forResult(new PaymentData(paymentDataJson));
    }
}
