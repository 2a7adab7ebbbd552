/*
 * Text field whose background and hint text share one state-based tint taken from the theme's
 * button color. Constructors call applyBrandedTint, which reads the color and passes it to
 * setBrandedBackgroundTint. That method tints the background through HtmlUtils.setTint and sets
 * the same list as the hint color.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatEditText;

import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.util.HtmlUtils;

public class BrandedEditText extends AppCompatEditText {

  public BrandedEditText(Context context) {
    super(context);

    applyBrandedTint(context);
  }

  public BrandedEditText(Context context, AttributeSet attrs) {
    super(context, attrs);

    applyBrandedTint(context);
  }

  public BrandedEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    applyBrandedTint(context);
  }

  public void setBrandedBackgroundTint(@ColorInt int bgColor) {
    ColorStateList colorStateList = createTintStateList(bgColor);
    HtmlUtils.setTint(this, colorStateList);
    setHintTextColor(colorStateList);
  }

  public final void applyBrandedTint(Context context) {
    int buttonColor = ThemeStyler.getButtonColor(context);
    setBrandedBackgroundTint(buttonColor);
  }

  public final ColorStateList createTintStateList(@ColorInt int bgColor) {
    // The first row matches only when pressed, focused, selected and window-focused all hold at
    // once. Every other combination falls through to the empty set, so a field that is only
    // focused still gets the hexToColor-derived color.
    int[][] states = new int[][] {
            EditText.PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET,
            EMPTY_STATE_SET
    };

    int[] colors = new int[] {
            bgColor,
            HtmlUtils.hexToColor(bgColor)
    };

    return new ColorStateList(states, colors);
  }

}
