/*
 * Text view that, unlike the other branded views, applies no color on its own. Callers pass a
 * color to setBrandedTextColor or setBrandedLinkTextColor, and both build a two-state list with
 * createTextColorStateList.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

import de.norlalin.htd.android.lib.util.HtmlUtils;

public class BrandedTextView extends AppCompatTextView {

  public BrandedTextView(Context context) {
    super(context);
  }

  public BrandedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BrandedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setBrandedLinkTextColor(@ColorInt int textColor) {
    setLinkTextColor(createTextColorStateList(textColor));
  }

  public void setBrandedTextColor(@ColorInt int textColor) {
    setTextColor(createTextColorStateList(textColor));
  }

  public final ColorStateList createTextColorStateList(@ColorInt int textColor) {
    // Pressed text gets the color HtmlUtils.hexToColor derives from textColor. The empty row
    // matches every other state and must stay last.
    int[][] states = new int[][] {
            PRESSED_STATE_SET,
            EMPTY_STATE_SET
    };

    int[] colors = new int[] {
            HtmlUtils.hexToColor(textColor),
            textColor
    };

    return new ColorStateList(states, colors);
  }

}
