/*
 * A dialog content view that only supplies its layout resource through getLayoutId and leaves the
 * onInflated hook empty, so it binds no views and adds no behaviour beyond that layout.
 */
package de.norlalin.htd.android.lib.sachsen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class SachsenInfoDialogView extends InflatedFrameLayout {

    public SachsenInfoDialogView(@NonNull Context context) {
        super(context);
    }

    public SachsenInfoDialogView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SachsenInfoDialogView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInflated(View view, AttributeSet attrs) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.view_sachsen_info_dialog;
    }


}
