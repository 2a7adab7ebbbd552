/*
 * Shows the fingerprint prompt: a description, a status line and an icon, switched between hint,
 * error and success looks by FingerprintStatusListener calls. An error reverts to the hint after
 * 1600 ms through resetHintRunnable, posted on the status view. Success cancels any pending revert
 * so it stays shown. The view fields are set in onInflated and must exist before any of these
 * methods run.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class FingerprintInputView extends InflatedFrameLayout implements FingerprintStatusListener {

    public TextView descriptionView;

    public TextView statusView;

    public ImageView iconView;

    /**
     * Restores the idle look. showErrorMessage posts it and showSuccess removes it.
     */
    public Runnable resetHintRunnable = () -> {
        statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprint_hint_color, null));
        statusView.setText(statusView.getResources().getString(R.string.fingerprint_hint));
        iconView.setImageResource(R.drawable.ic_fp_40px);
    };

    public FingerprintInputView(@NonNull Context context) {
        super(context);
    }

    public FingerprintInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FingerprintInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDescription(CharSequence descriptionContent) {
        this.descriptionView.setText(descriptionContent);
    }

    @Override
    public void showError(CharSequence message) {
        showErrorMessage(message);
    }

    @Override
    public void showSuccess() {
        // Removing the pending reset stops a recent error's timer from overwriting the success
        // state.
        statusView.removeCallbacks(resetHintRunnable);

        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprint_success_color, null));
        statusView.setText(statusView.getResources().getString(R.string.fingerprint_success));
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fingerprint_input;
    }

    @Override
    public void onInflated(View view, @Nullable AttributeSet attrs) {
        descriptionView = view.findViewById(R.id.fingerprint_description);
        statusView = view.findViewById(R.id.fingerprint_status);
        iconView = view.findViewById(R.id.fingerprint_icon);
        iconView.setImageResource(R.drawable.ic_fp_40px);
    }

    public final void showErrorMessage(CharSequence errorInfo) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(errorInfo);
        statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprint_warning_color, null));

        // Removing first restarts the 1600 ms timer on each new error instead of queuing several
        // resets.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }
}
