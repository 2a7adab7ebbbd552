/*
 * Creates and shows AlertDialogs from a DialogModel, which supplies title, message, icon,
 * cancelability, button labels and a listener. showOkDialog adds a single OK button.
 * showContentDialog adds both model-labelled buttons, but only when there is a message.
 * showCancelDialog adds a single Cancel button. Wherever buttons are added, the positive button
 * calls the listener's onDismiss and the negative one calls onConfirm.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.listener.DialogConfirmListener;
import de.norlalin.htd.android.lib.dialog.listener.DialogDismissListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;

public final class DialogFactory {

    public static AlertDialog showOkDialog(Context context, DialogModel model) {
        return showPositiveDialog(context, model);
    }

    public static AlertDialog showContentDialog(Context context, DialogModel model) {
        return showIfNotEmpty(context, model);
    }

    public static void showCancelDialog(Context context, DialogModel model) {
        showNegativeDialog(context, model);
    }

    /**
     * Delegates to createBuilderWithoutButtons, which applies title, icon and cancelability but
     * neither the message nor any button.
     */
    public static AlertDialog.Builder createBuilder(Context context, DialogModel model) {
        return createBuilderWithoutButtons(context, model);
    }

    /**
     * Serves as the base for the button-adding methods below and applies title, message, icon and
     * cancelability.
     */
    public static AlertDialog.Builder createBaseBuilder(
            Context context,
            DialogModel model) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);

        DialogUtils.applyTitle(builder, model);
        DialogUtils.applyMessage(builder, model);
        builder.setIcon(model.getIconRes());
        builder.setCancelable(model.isCancelable());

        return builder;
    }

    public static AlertDialog.Builder createOkCancelBuilder(
            Context context,
            DialogModel model) {
        AlertDialog.Builder builder = createBaseBuilder(context, model);
        builder.setPositiveButton(model.getPositiveRes(), (dialog, which) -> {
            DialogDismissListener listener = model.getListener();
            if (listener != null) {
                listener.onDismiss();
            }
        }).setNegativeButton(model.getNegativeRes(), (dialog, which) -> {
            DialogConfirmListener listener = model.getListener();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        return builder;
    }

    public static AlertDialog.Builder createBuilderWithoutButtons(
            Context context,
            DialogModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogUtils.applyTitle(builder, model);
        builder.setIcon(model.getIconRes());
        builder.setCancelable(model.isCancelable());
        return builder;
    }

    public static AlertDialog showIfNotEmpty(Context context, DialogModel model) {
        // Nothing is shown and null is returned when the model has neither message text nor a
        // message resource, so callers must check the result.
        if (TextUtils.isEmpty(model.getMessage()) && model.getMessageRes() == 0) {
            return null;
        }

        AlertDialog dialog = createOkCancelBuilder(context, model).create();
        dialog.show();
        return dialog;
    }

    public static void showNegativeDialog(Context context, DialogModel model) {
        AlertDialog.Builder builder;
        builder = createBaseBuilder(context, model);

        // Cancel is the only button and it reports through onConfirm. This path returns nothing
        // and applies no button tint.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            DefaultDialogListener listener = model.getListener();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        AlertDialog dialog;
        dialog = builder.create();
        dialog.show();
    }

    public static AlertDialog showPositiveDialog(Context context, DialogModel model) {
        AlertDialog.Builder builder;
        builder = createBaseBuilder(context, model);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            DefaultDialogListener listener = model.getListener();
            if (listener != null) {
                listener.onDismiss();
            }
        });
        AlertDialog dialog;
        dialog = builder.create();
        dialog.show();
        // Tinting follows show, since the dialog's buttons exist only once it is shown.
        DialogUtils.tintButtons(context, dialog);
        return dialog;
    }
}
