/*
 * Builds its layout in code: an indeterminate spinner followed by a label in one vertically
 * centred row.
 */
package de.norlalin.htd.android.lib.ui.view.progress;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * A spinning progress indicator with a text label beside it, as shown in the working dialogs.
 */
public class ProgressWithLabelView extends LinearLayout {

    public final ProgressBar progressBar;
    public final TextView labelView;

    public ProgressWithLabelView(@NonNull Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar);
        labelView = new TextView(context);
        // Converts 16 dp to pixels and rounds, so density 2.75 gives 44 px. It is applied only on
        // the left, to keep the label apart from the spinner.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        labelView.setPadding(padding, 0, 0, 0);
        addView(labelView);
    }

    public void setLabel(@StringRes int resId) {
        labelView.setText(resId);
    }
}
