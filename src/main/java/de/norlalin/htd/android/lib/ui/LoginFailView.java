/*
 * Content view for a failed-login dialog whose two controls dismiss the owning AlertDialog on a
 * tap, once that dialog has been handed over through setParentDialog. The try-again button only
 * closes the dialog. The forgotten link also opens the server's PIN-forgotten page in an external
 * activity. Without a dialog reference the taps still work but leave the dialog open.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public class LoginFailView extends InflatedFrameLayout {

    /**
     * Null until setParentDialog is called; both click handlers check it before dismissing.
     */
    public AlertDialog parentDialog;

    public LoginFailView(@NonNull Context context) {
        super(context);
    }

    public LoginFailView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginFailView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInflated(View inflated, AttributeSet attrs) {
        inflated.findViewById(R.id.btn_try_again).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentDialog != null) {
                    parentDialog.dismiss();
                }
            }
        });
        inflated.findViewById(R.id.forgotten_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentDialog != null) {
                    parentDialog.dismiss();
                }
                // The dialog is closed before the browser starts, so it is gone even if no
                // activity can handle the URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerUrls.getPinForgottenUrl()));
                try {
                    getContext().startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_login_failed;
    }

    public void setParentDialog(AlertDialog parentDialog) {
        this.parentDialog = parentDialog;
    }
}
