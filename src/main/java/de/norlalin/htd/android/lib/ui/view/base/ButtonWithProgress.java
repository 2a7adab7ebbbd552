/*
 * Branded button stacked with a progress spinner, where the frame itself, not the inner button, is
 * the registered click target. onClick forwards to the ButtonClickListener set through
 * setClickListener and throttles repeats using lastClickTime. showProgress and hideProgress toggle
 * the spinner, and setEnabled dims the view and blocks clicks.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton;
import de.norlalin.htd.android.lib.util.SdkVersions;
import de.norlalin.htd.android.lib.util.DateUtil;

public class ButtonWithProgress extends InflatedFrameLayout implements View.OnClickListener {
    public BrandedButton button;
    public ProgressBar progressBar;
    public ButtonClickListener clickListener;
    /**
     * Zero until the first forwarded click. It is updated only when a click is passed on, so
     * dropped clicks don't extend the wait.
     */
    public long lastClickTime;

    public ButtonWithProgress(@NonNull Context context) {
        super(context);
    }

    public ButtonWithProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonWithProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public void onInflated(View inflated, @Nullable AttributeSet attrs) {
        button = (BrandedButton) inflated.findViewById(R.id.button_with_progress);
        progressBar = (ProgressBar) inflated.findViewById(R.id.progress_for_button);
        int progressColor = ContextCompat.getColor(getContext(), R.color.light_gray);
        // SRC_ATOP tints the spinner's drawable light gray while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);

        if (SdkVersions.isAtLeastLollipop()) {
            // A large elevation makes the spinner draw above its sibling button.
            progressBar.setElevation(1000);
        }

        setOnClickListener(this);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_button_with_progress;
    }

    @Override
    public void onClick(View v) {
        long diff = DateUtil.millisBetween(System.currentTimeMillis(), lastClickTime);

        // ignore clicks that follow the last one within a second
        if (clickListener != null && diff >= 1000) {
            clickListener.onClick(v);
            // The time is taken after the listener returns, so a slow listener pushes the next
            // allowed click further out.
            lastClickTime = System.currentTimeMillis();
        }
    }

    public void setBackground(int color) {
        button.setBrandedBackgroundTint(color);
    }

    public void setClickListener(ButtonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled state shows as full versus half opacity, and clickability gates whether onClick
        // runs at all.
        if (enabled) {
            setClickable(true);
            setAlpha(1.0f);
        } else {
            setClickable(false);
            setAlpha(0.5f);
        }
    }

    public void setText(CharSequence text) {
        button.setText(text);
    }

    public void setText(@StringRes int resId) {
        button.setText(resId);
    }

    public interface ButtonClickListener {
        void onClick(View v);
    }
}
