/*
 * Callback that receives the inflated layout and its attributes after inflation.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.util.AttributeSet;
import android.view.View;

public interface ViewInflatedListener {
    void onInflated(View inflated, AttributeSet attrs);
}
