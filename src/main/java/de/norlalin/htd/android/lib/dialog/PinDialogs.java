/*
 * Builds and shows the PIN dialogs. Three presets fill a PinDialogModel and pass it to
 * showPinDialog, which wraps a PinDialogView in an AlertDialog. The pinLength value acts as a
 * mode: 0 for entry, 1 for saving or changing, and 2 also hides the store option. The OK handler
 * validates the input, may store the PIN in AppPrefs, then passes the result to whichever callback
 * the model carries.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.PinChangeCallback;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.dialog.model.pin.PinDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.sys4.lib.Md5Digest;

public final class PinDialogs {

    public static void showPinEntry(Context context, StringCallback callback) {

        // The chained setters return the base builder type, so the result needs a cast; it holds
        // only if this builder's build yields a PinDialogModel. Entry cannot be cancelled and
        // keeps the store-PIN option visible.
        PinDialogModel model = (PinDialogModel) new PinDialogModel.PinDialogBuilder()
                .setPinLength(0)
                .setInputCallback(callback)
                .setCancelable(false)
                .setTitleRes(R.string.enter_pin_dialog_title)
                .build();

        showPinDialog(context, model);
    }

    public static void showPinSave(Context context, StringCallback callback) {

        PinDialogModel model = (PinDialogModel) new PinDialogModel.PinDialogBuilder()
                .setPinLength(1)
                .setInputCallback(callback)
                .setCancelable(true)
                .setTitleRes(R.string.menu_PinSpeichern)
                .setMessageRes(R.string.message_PIN_speichern)
                .build();

        showPinDialog(context, model);
    }

    public static void showPinChange(Context context, PinChangeCallback callback) {

        // Sets a PinChangeCallback instead of an input callback, so a confirmed dialog reports
        // both the entered PIN and the new one; attempts 1 is passed to the view's setType.
        PinDialogModel model = (PinDialogModel) new PinDialogModel.PinDialogBuilder()
                .setPinLength(1)
                .setAttempts(1)
                .setCancelCallback(callback)
                .setCancelable(true)
                .setTitleRes(R.string.menu_PinAendern)
                .setMessageRes(R.string.message_PIN_aendern)
                .build();

        showPinDialog(context, model);
    }

    public static void showPinDialog(Context context,
                                             PinDialogModel model) {

        PinDialogView pinView = new PinDialogView(context);
        pinView.setType(model.getAttempts());

        // With pinLength 1 the PIN is considered for storing even when the store option is
        // unticked. It is still stored only if its MD5 hex digest matches the value
        // AppPrefs.getSVersionCode returns.
        boolean pinChanging = model.getPinLength() == 1;
        if (pinChanging || model.getPinLength() == 2) pinView.hideStorePin();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        DialogUtils.applyTitle(dialogBuilder, model);
        DialogUtils.applyMessage(dialogBuilder, model);

        // No click actions are set here; the OK action is attached after create through
        // DialogUtils, and that handler calls dismiss only once validate passes.
        dialogBuilder.setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        DialogUtils.applyDialogMargins(dialogBuilder, pinView).setCancelable(model.isCancelable());

        AlertDialog dialog = dialogBuilder.create();
        DialogUtils.setPositiveButtonListener(dialog, v -> {
            if (pinView.validate(AppPrefs.getFingerprintCallback())) {
                String pin = pinView.getPin();

                // hash pin and save if needed
                if ((pinView.isStorePinChecked() || pinChanging) && new Md5Digest(pin).getHexDigest().equals(AppPrefs.getSVersionCode())) {
                    AppPrefs.setStoredPin(pin);
                }

                StringCallback inputCallback = model.getInputCallback();
                PinChangeCallback cancelCallback = model.getCancelCallback();
                // An input callback takes precedence. If neither callback is set, the PIN goes
                // nowhere but the dialog is still dismissed.
                if (inputCallback != null) {
                    inputCallback.onResult(pin);
                } else if (cancelCallback != null) {
                    cancelCallback.onPinChanged(pin, pinView.getNewPin());
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
