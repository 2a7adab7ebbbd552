/*
 * Builds three ready-made dialogs from DialogModel objects. The delete confirmation and the upload
 * notice go through DialogFactory, while the entitlement dialog is assembled here. Wherever
 * buttons are added, the positive button calls the listener's onDismiss and the negative button
 * calls onConfirm.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.date.DateDialogModel;
import de.norlalin.htd.android.lib.dialog.model.entitlement.EntitlementDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class CommonDialogs {

    public static void showDeleteConfirmDialog(Context context, DefaultDialogListener listener) {
        DialogModel model;
        model = new DateDialogModel.DateDialogModelBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ent_delete_confirm)
                .setPositiveRes(R.string.polish_command_delete)
                .setListener(listener)
                .build();

        // showContentDialog shows the dialog here because a message resource is set. The delete
        // label sits on the positive button, so pressing it calls onDismiss.
        DialogFactory.showContentDialog(context, model);
    }

    public static void showUploadSuccessDialog(Context context, DefaultDialogListener listener) {
        DialogModel model;
        model = new DialogModel.DialogModelBuilder()
                .setTitleRes(R.string.title_Informations)
                .setMessage(context.getString(R.string.ent_upload_success_msg, StringUtils.getCompanyName()))
                .setListener(listener)
                .build();

        DialogFactory.showOkDialog(context, model);
    }

    public static void showEntitlementDialog(Context context,
                                             String entCode,
                                             DefaultDialogListener listener) {
        // Title and message come from the model built for the given code. Unlike
        // createBaseBuilder, no icon or cancelable setting is applied.
        DialogModel model = new EntitlementDialogModel(context, entCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogUtils.applyTitle(builder, model);
        DialogUtils.applyMessage(builder, model);

        builder.setPositiveButton(model.getPositiveRes(), (dialog, which) -> {
            if (listener != null) {
                listener.onDismiss();
            }
        }).setNegativeButton(model.getNegativeRes(), (dialog, which) -> {
            if (listener != null) {
                listener.onConfirm();
            }
        }).create().show();
    }
}
