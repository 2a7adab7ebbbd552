/*
 * Lets a user turn fingerprint use on, optionally confirming with a PIN and a "don't show again"
 * choice. The PIN field is visible only while the switch is on and pinRequired is true. Both
 * setPinIsRequired and the switch listener recompute this from the shared field. Callers read back
 * the switch, the PIN, its validation and the checkbox after onInflated has bound the views.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringPredicate;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class ActivateFingerprintView extends InflatedFrameLayout {

    public boolean pinRequired;

    public SwitchCompat useFingerprintSwitch;

    public PinDialogView pinView;

    public AppCompatCheckBox dontShowAgainCheckBox;

    public ActivateFingerprintView(@NonNull Context context) {
        super(context);
    }

    public ActivateFingerprintView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivateFingerprintView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isUseFingerprintChecked() {
        return useFingerprintSwitch.isChecked();
    }

    public void setPinIsRequired(boolean pinRequired) {
        this.pinRequired = pinRequired;
        pinView.setVisibility(useFingerprintSwitch.isChecked() && pinRequired ? VISIBLE : GONE);
    }

    public void setPinMessage(@StringRes int messageId) {
        pinView.setPinError(messageId);
    }

    public String getPin() {
        return pinView.getPin();
    }

    public boolean checkPin(StringPredicate fingerprintCallback) {
        // A hidden PIN field counts as valid. Turning the switch off, or not requiring a PIN, lets
        // checkPin pass with no input.
        return pinView.getVisibility() == GONE || pinView.validate(fingerprintCallback);
    }

    public Boolean getDontShowAgain() {
        // Returns null while the checkbox is hidden, so callers can tell "not asked" apart from
        // unchecked or checked.
        return dontShowAgainCheckBox.getVisibility() == GONE ? null : dontShowAgainCheckBox.isChecked();
    }

    public void setUserWantUseFingerprint(boolean userWantUseFingerprint) {
        useFingerprintSwitch.setChecked(userWantUseFingerprint);
    }

    public void setFingerprintConfirmType(int confirmType) {
        // Type 0 shows the checkbox and 1 hides it. Any other value leaves its visibility
        // unchanged.
        if (confirmType == 0) {
            dontShowAgainCheckBox.setVisibility(VISIBLE);
        } else if (confirmType == 1) {
            dontShowAgainCheckBox.setVisibility(GONE);
        }
    }

    @Override
    public void onInflated(View view, @Nullable AttributeSet attrs) {
        pinView = view.findViewById(R.id.pin_input_fingerprint_auth);
        pinView.init();

        useFingerprintSwitch = view.findViewById(R.id.use_fingerprint);
        // The listener reads pinRequired at each toggle, so a later setPinIsRequired still applies
        // on the next switch change.
        useFingerprintSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> pinView.setVisibility(pinRequired && isChecked ? VISIBLE : GONE));

        dontShowAgainCheckBox = view.findViewById(R.id.activate_fingerprint_view_dont_show_further);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_activate_fingerprint;
    }
}
