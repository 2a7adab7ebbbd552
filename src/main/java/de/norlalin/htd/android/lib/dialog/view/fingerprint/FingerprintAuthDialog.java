/*
 * Runs a fingerprint sign-in dialog that can fall back to PIN entry and reports the outcome
 * through a StringCallback. It moves between two states. In authentication,
 * FingerprintAuthenticator scans while the dialog is resumed. PIN entry is reached when no secure
 * lock screen exists, fingerprints are unavailable, the authenticator falls back, or enterPinMode
 * is called. A fingerprint success passes null to the listener, after encrypting test data with
 * the supplied cipher; a PIN submit passes the entered PIN. setState, setCryptoObject and
 * setListener take effect when called before the view is created, since onViewCreated and onResume
 * read them.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintKeyHelper;
import de.norlalin.htd.android.lib.util.AppPrefs;

public class FingerprintAuthDialog extends DialogFragment implements FingerprintAuthenticator.AuthCallback {

    public static final int STATE_AUTHENTICATION = 0;

    public static final int STATE_PIN_ENTRY = 1;

    public int state = STATE_AUTHENTICATION;

    public StringCallback listener = null;

    public FingerprintAuthenticator authenticator;

    public FingerprintManagerCompat.CryptoObject cryptoObject;

    public Button cancelButton;

    public Button secondaryButton;

    public PinDialogView pinView;

    public FingerprintInputView fingerprintView;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes preserves the state, listener and
        // crypto object. Being non-cancelable means back presses and outside touches do not close
        // the dialog.
        setRetainInstance(true);
        setCancelable(false);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.FingerprintDialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.sign_in));

        return inflater.inflate(R.layout.dialog_fingerprint_authentication, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dismiss());

        secondaryButton = view.findViewById(R.id.second_dialog_button);
        // The same button switches to PIN entry while authenticating and submits the PIN once in
        // PIN entry.
        secondaryButton.setOnClickListener(v -> {
            if (state == STATE_AUTHENTICATION) {
                enterPinMode();
            } else {
                submit();
            }
        });

        pinView = view.findViewById(R.id.pin_input_view);
        pinView.init();

        fingerprintView = view.findViewById(R.id.fingerprint_input_view);

        authenticator = new FingerprintAuthenticator(FingerprintManagerCompat.from(view.getContext()), fingerprintView, this);

        updateButtons();

        Context context = getContext();

        // Without a secure lock screen, PIN entry is forced with an explanatory message. The
        // return skips the hardware check below.
        if (context != null) {
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);

            if (keyguardManager != null && !keyguardManager.isKeyguardSecure()) {
                pinView.setPinMessage(getString(R.string.msg_fingerprint_scure_lock_hasnt_set_up));
                enterPinMode();
                return;
            }
        }

        if (!authenticator.isAvailable()) {
            enterPinMode();
        }

    }

    public final void updateButtons() {
        // Only the secondary button and which input view is visible depend on the state. Any value
        // other than the two constants leaves the views as inflated.
        switch (state) {
            case STATE_AUTHENTICATION:
                cancelButton.setText(android.R.string.cancel);
                secondaryButton.setText(R.string.lbl_use_pin);
                secondaryButton.setVisibility(View.GONE);

                fingerprintView.setVisibility(View.VISIBLE);
                pinView.setVisibility(View.GONE);
                break;

            case STATE_PIN_ENTRY:
                cancelButton.setText(android.R.string.cancel);
                secondaryButton.setText(android.R.string.ok);
                secondaryButton.setVisibility(View.VISIBLE);

                fingerprintView.setVisibility(View.GONE);
                pinView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanning restarts on each resume and is cancelled in onPause, so the sensor is held only
        // while the dialog is in the foreground.
        if (state == STATE_AUTHENTICATION) {
            authenticator.startAuthentication(cryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        authenticator.cancel();
    }

    public final void submit() {
        // A failed validation returns early and leaves the dialog open.
        if (!pinView.validate(AppPrefs.getFingerprintCallback())) {
            return;
        }

        // PIN entry passes the typed PIN. The empty string is sent only if the PIN view is hidden.
        notifyResult(pinView.getVisibility() == View.VISIBLE ? pinView.getPin() : "");
        dismiss();
    }

    public final void notifyResult(String result) {
        // Test encryption runs only for a fingerprint result with a cipher present, and before the
        // listener is told.
        if (state == STATE_AUTHENTICATION && cryptoObject != null && cryptoObject.getCipher() != null) {
            FingerprintKeyHelper.encryptTestData(cryptoObject.getCipher());
        }

        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    public void onSuccess() {
        // Null marks a fingerprint success, distinct from the PIN string that submit passes.
        notifyResult(null);
        dismiss();
    }

    @Override
    public void onFallback() {
        enterPinMode();
    }

    public final void enterPinMode() {
        state = STATE_PIN_ENTRY;
        updateButtons();

        // Cancelling also drops delayed success or fallback callbacks the authenticator has
        // queued.
        authenticator.cancel();
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCryptoObject(FingerprintManagerCompat.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setListener(StringCallback listener) {
        this.listener = listener;
    }
}
