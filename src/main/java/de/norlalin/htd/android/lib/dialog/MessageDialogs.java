/*
 * Shows information dialogs that the user can hide for good through a "don't show again" box.
 * createMessageDialog builds an InfoDialogModel whose FilterCallback reads and writes AppPrefs
 * flags under the model's prefs key. showInfoModel checks that flag before building the dialog,
 * and the OK button sets it when the box is checked. The overloads differ only in prefs key,
 * image, listener and whether a cancel button is shown.
 */
package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.FilterCallback;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.info.InfoDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.info.InfoDialogView;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class MessageDialogs {

    /**
     * Shows a notice which the user can hide permanently.
     *
     * @param context The context which starts the dialog
     * @param message The message of the notice
     */
    public static void showNoticeDialog(Context context, String message) {
        // With a fixed key, hiding this notice once hides it for every message shown through this
        // method. No cancel button is added.
        String prefsKey = "DO_NOT_SHOW_VBA_SOFORT";
        createMessageDialog(context, "", message, prefsKey);
    }

    public static AlertDialog createMessageDialog(Context context, String title,
                                                  String message) {
        // The message itself serves as the prefs key, so hiding one message does not hide others,
        // and a cancel button is shown.
        return createMessageDialog(context, title, message, message,
                0, null, true);
    }

    public static AlertDialog createMessageDialog(Context context, String title, String message,
                                                  String prefsKey, DefaultDialogListener listener) {
        return createMessageDialog(context, title, message, prefsKey, 0, listener, true);
    }

    public static AlertDialog createMessageDialog(Context context, String title, String message,
                                                  String prefsKey) {
        return createMessageDialog(context, title, message, prefsKey, 0, null, false);
    }

    public static AlertDialog createMessageDialog(Context context, String title, String message,
                                                  String prefsKey, int image,
                                                  final DefaultDialogListener listener, boolean cancelable) {
        InfoDialogModel infoDialogModel = (InfoDialogModel) new InfoDialogModel.InfoDialogBuilder()
                .setCallback(new FilterCallback() {
                    @Override
                    public void onSuccess(String value) {
                        // Called from OK with the prefs key, or with null when the box is
                        // unchecked. A value that StringUtils.isBlank rejects stores nothing.
                        if (!StringUtils.isBlank(value)) {
                            AppPrefs.setFlag(value);
                        }
                    }

                    @Override
                    public boolean accepts(String prefsKey) {
                        return AppPrefs.getFlag(prefsKey);
                    }
                })
                .setPrefsKey(prefsKey)
                .setImageRes(image)
                .setShowCancel(cancelable)
                .setTitle(StringUtils.isBlank(title) ? context.getString(R.string.title_Informations) : title)
                .setMessage(message)
                .setListener(listener)
                .build();
        return showInfoModel(context, infoDialogModel);
    }

    @SuppressLint("RestrictedApi")
    public static AlertDialog showInfoModel(final Context context, final InfoDialogModel model) {
        // Returns null without showing anything when neither text nor a resource is set, or when
        // the callback reports that the flag is stored. Callers must handle a null dialog.
        if (TextUtils.isEmpty(model.getMessage())
                && model.getMessageRes() == 0) {
            // Nothing to show without a message
            return null;
        }
        final FilterCallback callback = model.getCallback();
        if (callback != null && callback.accepts(model.getPrefsKey())) {
            // The user chose not to see this message again
            return null;
        }
        final InfoDialogView view = new InfoDialogView(context);
        // A non-zero resource id takes precedence over the plain message text.
        CharSequence message = model.getMessageRes() == 0 ?
                model.getMessage() : context.getString(model.getMessageRes());
        view.setMessage(message);
        if (model.getImageRes() != 0) {
            view.setImage(model.getImageRes());
        }

        Builder builder = DialogFactory.createBuilder(context, model);
        DialogUtils.applyDialogMargins(builder, view)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // The prefs key is passed only when the box is checked, so an
                            // unchecked box leaves the stored flags unchanged. The listener runs
                            // on OK after that.
                            String prefsKey = view.isDontShowAgain() ? model.getPrefsKey() : null;
                            callback.onSuccess(prefsKey);
                        }
                        DefaultDialogListener listener = model.getListener();
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
        if (model.isShowCancel()) {
            // The cancel button has no listener, so cancelling neither stores the flag nor calls
            // the listener.
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }
}
