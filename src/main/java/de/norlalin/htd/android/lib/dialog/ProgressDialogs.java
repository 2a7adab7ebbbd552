/*
 * Creates a dialog holding a ProgressWithLabelView with a string-resource label, shows it at once
 * and returns it; the two helpers only choose the label.
 */
package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.ui.view.progress.ProgressWithLabelView;

public final class ProgressDialogs {

    public static Dialog createWorkingDialog(Context context) {
        return createProgressDialog(context, R.string.msg_Working);
    }

    public static Dialog createUpdatingDialog(Context context) {
        return createProgressDialog(context, R.string.msg_Updating);
    }

    @SuppressLint("RestrictedApi")
    public static Dialog createProgressDialog(Context context, @StringRes int resId) {
        ProgressWithLabelView progressView = new ProgressWithLabelView(context);
        progressView.setLabel(resId);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        Dialog  progressDialog = DialogUtils.applyDialogMargins(dialogBuilder, progressView).create();

        // Neither a back press nor an outside touch closes it, so the caller must keep the
        // returned Dialog and dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // The dialog is already on screen when the method returns.
        progressDialog.show();
        return progressDialog;
    }

}
