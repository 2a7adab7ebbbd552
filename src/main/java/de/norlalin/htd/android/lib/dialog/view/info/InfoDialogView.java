/*
 * Dialog content that shows a message, an image and a "don't show again" checkbox. The view is
 * inflated from the layout named by getLayoutId, and onInflated then binds the three child views.
 * setMessage, setImage and isDontShowAgain use those bound fields, so they only work once
 * inflation has run.
 */
package de.norlalin.htd.android.lib.dialog.view.info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class InfoDialogView extends InflatedFrameLayout {

    public TextView messageView;
    public ImageView imageView;
    public CheckBox dontShowAgainBox;

    public InfoDialogView(@NonNull Context context) {
        super(context);
    }

    public InfoDialogView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoDialogView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_info_dialog;
    }

    @Override
    public void onInflated(View root, AttributeSet attrs) {
        this.messageView = root.findViewById(R.id.info_message);
        this.imageView = root.findViewById(R.id.info_dialog_view_image);
        this.dontShowAgainBox = root.findViewById(R.id.info_dialog_view_dont_show_further);
        // The box starts checked exactly when KvpRegion.isActiveKnownKvp() is false. A caller that
        // reads isDontShowAgain without user input gets that negated value.
        this.dontShowAgainBox.setChecked(!KvpRegion.isActiveKnownKvp());
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * This reports the checkbox's current state, including the preset from onInflated if the user
     * never touched it.
     */
    public boolean isDontShowAgain() {
        return dontShowAgainBox.isChecked();
    }

    public void setImage(@DrawableRes int resId) {
        this.imageView.setImageResource(resId);
    }
}
