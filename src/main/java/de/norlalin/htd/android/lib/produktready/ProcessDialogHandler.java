/*
 * Maps background process names to the buy button's loading state. For the payment methods fetch
 * it also creates an updating dialog and keeps it for dismissDialog. The organisation features
 * fetch only sets state 3. The return value tells the caller whether the name was handled here.
 */
package de.norlalin.htd.android.lib.produktready;

import android.app.Dialog;
import android.content.Context;

import de.norlalin.htd.android.lib.dialog.ProgressDialogs;

public class ProcessDialogHandler {

    private final BuyButtonStateListener listener;
    private Dialog progressDialog;

    public ProcessDialogHandler(BuyButtonStateListener listener) {

        this.listener = listener;
    }

    public boolean handleProcess(Context context, String handleName) {
        if ("web.FetchPaymentMethodsUnifiedProcess".equals(handleName)) {
            // Each call replaces the stored dialog, so dismissDialog closes only the most recently
            // created one.
            progressDialog = ProgressDialogs.createUpdatingDialog(context);
            listener.setBuyButtonState(3);
            return true;
        } else if ("web.FetchOrganisationFeaturesProcess".equals(handleName)) {
            listener.setBuyButtonState(3);
            return true;
        }
        return false;
    }

    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
