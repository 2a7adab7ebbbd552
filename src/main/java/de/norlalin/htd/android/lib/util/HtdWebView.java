/*
 * WebView that reports itself as a text editor and, on every touch, takes focus and turns on zoom
 * with the built-in controls.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class HtdWebView extends WebView {

    public HtdWebView(final Context context) {
        super(context);
    }

    public HtdWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HtdWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The event goes to WebView first, but the method always returns true, so the touch counts
        // as consumed whatever super reports.
        super.onTouchEvent(event);
        requestFocusFromTouch();
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
