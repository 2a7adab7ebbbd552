/*
 * Drives one fingerprint scan through FingerprintManagerCompat and turns its callbacks into UI
 * feedback and a final outcome. Messages go straight to a FingerprintStatusListener. Success and
 * fallback reach the AuthCallback after a delay on a main-thread handler, which leaves time to
 * show the result. cancel sets a flag and clears queued callbacks, so a cancelled scan produces no
 * outcome. launch picks between the fingerprint confirm dialog and PIN entry.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.PinDialogs;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintSupport;
import de.norlalin.htd.android.lib.util.AppContext;

public class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback {

    public FingerprintStatusListener listener;

    public final AuthCallback callback;

    public Handler handler = new Handler(Looper.getMainLooper());

    public final FingerprintManagerCompat fingerprintManager;

    public CancellationSignal cancellationSignal;

    public boolean cancelled;

    public FingerprintAuthenticator(FingerprintManagerCompat fingerprintManager, FingerprintStatusListener listener, AuthCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.listener = listener;
        this.callback = callback;
    }

    @SuppressLint("MissingPermission")
    public boolean isAvailable() {
        // Requires both sensor hardware and at least one enrolled fingerprint; startAuthentication
        // does nothing otherwise.
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    @SuppressLint("MissingPermission")
    public void startAuthentication(FingerprintManagerCompat.CryptoObject cryptoObject) {
        if (!isAvailable()) {
            return;
        }

        // Each scan gets a new signal, and cancelled is reset so errors from this scan are
        // reported again.
        cancellationSignal = new CancellationSignal();
        cancelled = false;

        fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        if (cancellationSignal != null) {
            // The flag is set before cancelling because cancellation itself reports an error
            // through onAuthenticationError. That error must then be ignored rather than trigger a
            // fallback.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            notifyListener(errString);
            // 1600 ms matches FingerprintInputView's hint reset delay, so the error stays visible
            // until the switch to PIN entry.
            handler.postDelayed(() -> callback.onFallback(), 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger only updates the status. The scan keeps running and no fallback is
        // scheduled.
        notifyListener(AppContext.getApplication().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        notifyListener(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (listener != null) {
            listener.showSuccess();
        }

        // The 1300 ms delay lets the success state show before the dialog reacts.
        handler.postDelayed(callback::onSuccess, 1300);
    }

    public final void notifyListener(CharSequence message) {
        if (listener != null) {
            listener.showError(message);
        }
    }

    static public void launch(FragmentActivity activity, StringCallback fingerprintCallback) {
        if (FingerprintSupport.isFingerprintAvailable(activity)) {
            FingerprintDialogs.showFingerprintConfirm(activity, fingerprintCallback);
        } else {
            PinDialogs.showPinEntry(activity, fingerprintCallback);
        }
    }

    public interface AuthCallback {
        void onSuccess();

        void onFallback();
    }
}
