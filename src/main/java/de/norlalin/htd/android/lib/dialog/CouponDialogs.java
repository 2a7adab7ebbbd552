/*
 * Shows coupon-related dialogs that use a CouponDialogView as content. setCancelable(false) keeps
 * back press and outside touches from closing them, so a button is the only way out. Each
 * AlertDialog has its buttons tinted through DialogUtils, and a separate entry opens the
 * AddPaymentDialog fragment.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.VoidCallback;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.purchasecoupon.PurchaseCouponDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.coupon.CouponDialogView;
import de.norlalin.htd.android.lib.pauswahl.PaymentListener;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentActionListener;

public final class CouponDialogs {

    public static void showPurchaseCouponDialog(Context context,
                                                PurchaseCouponDialogModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CouponDialogView couponDialogView = new CouponDialogView(context);
        couponDialogView.setTitle(model.getTitle());
        couponDialogView.setMessage(model.getMessage());

        // OK calls the model listener's onDismiss and the share button calls its coupon callback.
        // Either hook may be null, and both buttons also close the dialog.
        AlertDialog alertDialog = builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            DefaultDialogListener listener = model.getListener();
            if (listener != null) {
                listener.onDismiss();
            }
        }).setNeutralButton(R.string.lbl_dialog_purchase_share, (dialog, which) -> {
            VoidCallback callback = model.getCouponCallback();
            if (callback != null) {
                callback.invoke();
            }
        }).setView(couponDialogView).setCancelable(false).show();

        // Tinting follows show, because AlertDialog creates its buttons only when it is shown.
        DialogUtils.tintButtons(context, alertDialog);
    }

    public static void showCashInSuccessDialog(Context context,
                                               String subtitle,
                                               DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CouponDialogView couponDialogView = new CouponDialogView(context);
        couponDialogView.setTitle(context.getString(R.string.msg_cashin_success));
        couponDialogView.setMessage(context.getString(R.string.msg_cashin_success_text));
        // The title and text come from fixed resources; only the subtitle varies per call.
        couponDialogView.setSubMessage(subtitle);

        AlertDialog alertDialog;
        // The caller's listener is attached directly, so it receives the dialog and the button
        // index itself.
        alertDialog = builder.setPositiveButton(android.R.string.ok,
                listener).setView(couponDialogView).setCancelable(false).show();

        DialogUtils.tintButtons(context, alertDialog);
    }

    public static void showErrorDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CouponDialogView couponDialogView = new CouponDialogView(context);
        couponDialogView.setTitle(message);
        couponDialogView.setIcon(R.drawable.ic_cross);

        AlertDialog alertDialog;
        // A null listener makes OK simply close the dialog.
        alertDialog = builder.setPositiveButton(android.R.string.ok,
                null).setView(couponDialogView).setCancelable(false).show();

        DialogUtils.tintButtons(context, alertDialog);
    }

    public static void showPaymentDialog(FragmentActivity context,
                                         PaymentListener listener,
                                         PaymentActionListener peakActionListener) {

        AddPaymentDialog dialog;
        dialog = new AddPaymentDialog(listener, peakActionListener);
        // The fragment is added through the activity's support fragment manager, with its class
        // name as the tag.
        dialog.show(context.getSupportFragmentManager(), AddPaymentDialog.class.getName());
    }
}
