package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.ActivateFingerprintView;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthDialog;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintCryptoState;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintKeyHelper;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintSupport;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.sys4.lib.Md5Digest;

/**
 * Dialogs for choosing fingerprint use and for confirming with a fingerprint. Confirm type 1 is
 * shown whenever fingerprint is available; type 0 is skipped once "fingerprint_confirmation" is
 * stored.
 */
public final class FingerprintDialogs {

    /**
     * Handle the action which is defined by confirm type.
     *
     * @param confirmType            The confirmType which is used to handle the action.
     * @param activateFingerprintView The state-full fingerprint view. It contains:
     *                               - If user confirmed that dialog should disappear.
     *                               - If user wants to use fingerprint.
     */
    public static void dispatchFingerprintAction(int confirmType, ActivateFingerprintView activateFingerprintView) {
        applyFingerprintChoice(confirmType, activateFingerprintView);
    }

    /**
     * Apply user's choice of fingerprint activation.
     *
     * @param choice The confirm type of the dialog: 0 for confirmation, 1 for activation.
     * @param state  The view which fetches the prefs from user
     */
    public static void applyFingerprintChoice(int choice, ActivateFingerprintView state) {
        // Type 1 clears "fingerprint_confirmation" when use-fingerprint is unchecked, which lets
        // type 0 show again. Type 0 sets the flag when don't-show-again is checked. Other values
        // change nothing.
        switch (choice) {
            case 1:
                clearFingerprintConfirmation(state.isUseFingerprintChecked());
                break;
            case 0:
                storeFingerprintConfirmation(state.getDontShowAgain());
                break;
            default:
                // Nothing to do for other confirm types
                break;
        }
    }

    public static void showActivateFingerprint(FragmentActivity activity) {
        showActivateFingerprintDialog(activity, 1, null);
    }

    public static void showActivateFingerprint(FragmentActivity activity, DefaultDialogListener listener) {
        showActivateFingerprintDialog(activity, 1, listener);
    }

    /**
     * Show the fingerprint dialog. For this a PIN will be asked to confirm the typical action.
     *
     * @param activity    The calling activity.
     * @param confirmType The action the user wants to do.
     * @param listener    Listener which should be executed if dialog is dismissed.
     */
    @SuppressLint("RestrictedApi")
    public static void showActivateFingerprintDialog(final FragmentActivity activity, int confirmType, final DefaultDialogListener listener) {
        // && binds tighter than ||. The method returns when fingerprint is unavailable, or for
        // type 0 once the flag is set; type 1 is never suppressed by the flag.
        if (!FingerprintSupport.isFingerprintAvailable(activity) || confirmType == 0 && AppPrefs.getFlag("fingerprint_confirmation")) {
            // No fingerprint support or the confirmation is already stored
            return;
        }
        // Preselects the checkbox with the currently stored choice.
        final boolean oldUseFingerprint = AppPrefs.isUseFingerprint();
        final ActivateFingerprintView fingerprintView = new ActivateFingerprintView(activity);
        fingerprintView.setUserWantUseFingerprint(oldUseFingerprint);
        fingerprintView.setFingerprintConfirmType(confirmType);

        Resources resources = activity.getResources();
        int horizontalDialogMargin = resources.getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
        // The dialog is not cancelable, and the null positive listener is replaced below, so a
        // correct PIN is the only way the dialog closes.
        final Builder builder = new Builder(activity)
                .setTitle(R.string.lbl_activate_fingerprint)
                .setView(fingerprintView, horizontalDialogMargin, horizontalDialogMargin, horizontalDialogMargin, 0)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // the dialog stays open until the PIN is correct
        DialogUtils.setPositiveButtonListener(dialog, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A wrong PIN does nothing, so the user can retry in the same dialog.
                boolean pinCorrect = fingerprintView.checkPin(AppPrefs.getFingerprintCallback());
                if (pinCorrect) {
                    boolean useFingerprint = fingerprintView.isUseFingerprintChecked();
                    // The new choice is saved before the confirm type is dispatched. The listener
                    // runs only after dismiss(), and analytics runs last.
                    AppPrefs.setUseFingerprint(useFingerprint);
                    dispatchFingerprintAction(confirmType, fingerprintView);
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDismiss();
                    }
                    String biometry = useFingerprint ? "biometry_on" : "biometry_off";
                    AnalyticsEvents.logViewItem(biometry);
                }
            }
        });
        dialog.show();
    }

    /**
     * Show the fingerprint confirm dialog.
     *
     * @param activity The activity which called the callback.
     * @param callback Callback to give result to calling activity.
     */
    public static void showFingerprintConfirm(final FragmentActivity activity, final StringCallback callback) {
        FingerprintKeyHelper fingerprintKeyHelper = new FingerprintKeyHelper();
        // Gets the crypto state for the "default_key" alias. Its mode decides what the caller's
        // callback receives.
        final FingerprintCryptoState cryptoState = fingerprintKeyHelper.getCryptoResult("default_key");

        final FingerprintAuthDialog fragment = new FingerprintAuthDialog();
        fragment.setState(cryptoState.getMode());
        fragment.setCryptoObject(cryptoState.getCryptoObject());
        fragment.setListener(new StringCallback() {
            @Override
            public void onResult(String signedValue) {
                String result;
                // Only mode 1 forwards the value from the auth dialog. Every other mode forwards
                // AppPrefs.getSVersionCode() instead.
                if (cryptoState.getMode() != 1) {
                    result = AppPrefs.getSVersionCode();
                } else {
                    result = signedValue;
                    // A key that a new enrolment invalidated is made again only after the right PIN.
                    if (cryptoState.getCryptoObject() == null && new Md5Digest(signedValue).getHexDigest().equals(AppPrefs.getSVersionCode())) {
                        fingerprintKeyHelper.deleteKey("default_key");
                    }
                }
                callback.onResult(result);
            }
        });
        FragmentManager manager = activity.getSupportFragmentManager();
        // The class name serves as the fragment tag.
        fragment.show(manager, FingerprintAuthDialog.class.getName());
    }

    /**
     * Store Fingerprint dialog confirmation in the preferences. This allows to show the dialog only once to a user.
     *
     * @param isDontShowAgain The checkbox in the dialog is checked or not
     */
    public static void storeFingerprintConfirmation(Boolean isDontShowAgain) {
        // A null value counts as unchecked. This method only ever sets the flag and never clears
        // it.
        if (isDontShowAgain != null && isDontShowAgain) {
            AppPrefs.setFlag("fingerprint_confirmation");
        }
    }

    /**
     * Clear Fingerprint dialog confirmation in the preferences. This allows to show the dialog again to a user.
     *
     * @param dontShowAgain True if the checkbox is checked. False otherwise.
     */
    public static void clearFingerprintConfirmation(boolean dontShowAgain) {
        // This method only ever clears the flag. A true value leaves the stored flag as it is.
        if (!dontShowAgain) {
            AppPrefs.clearFlag("fingerprint_confirmation");
        }
    }
}
