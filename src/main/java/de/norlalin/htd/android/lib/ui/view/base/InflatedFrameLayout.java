/*
 * Base for custom frame layouts that inflate their own XML layout into themselves during
 * construction. Every constructor funnels into initLayout, which asks the subclass for getLayoutId
 * and then calls its onInflated. Because that runs inside the super constructor, fields that
 * subclasses set in onInflated must have no initializers, which would run afterwards and overwrite
 * them.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class InflatedFrameLayout extends FrameLayout implements ViewInflatedListener {
    public InflatedFrameLayout(@NonNull Context context) {
        super(context);
        initLayout(context, null);
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs);
    }

    public void initLayout(Context context, @Nullable AttributeSet attrs) {
        int layoutId = this.getLayoutId();

        // A layout id of 0 skips both inflation and onInflated.
        if (layoutId != 0) {
            // With this frame as root, the layout is attached here and the frame itself is
            // returned as inflated.
            View inflated = View.inflate(context, layoutId, this);
            this.onInflated(inflated, attrs);
        }

    }

    @LayoutRes
    public abstract int getLayoutId();

}
