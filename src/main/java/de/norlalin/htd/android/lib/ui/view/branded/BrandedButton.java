/*
 * Button that tints its background from the theme's button color as soon as it is constructed.
 * Each constructor calls applyBrandedTint, which reads ThemeStyler.getButtonColor and passes the
 * color to setBrandedBackgroundTint. That method builds a three-state ColorStateList and applies
 * it through HtmlUtils.setTint. setBrandedBackgroundTint can be called again later to switch to
 * another color.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.util.HtmlUtils;

public class BrandedButton extends AppCompatButton {

  public BrandedButton(Context context) {
    super(context);

    applyBrandedTint(context);
  }

  public BrandedButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    applyBrandedTint(context);
  }

  public BrandedButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    applyBrandedTint(context);
  }

  public void setBrandedBackgroundTint(@ColorInt int bgColor) {
    ColorStateList colorStateList = createTintStateList(bgColor);
    HtmlUtils.setTint(this, colorStateList);
  }

  /**
   * Declared final, so a subclass cannot override a method that every constructor calls before the
   * subclass's own setup has run.
   */
  public final void applyBrandedTint(Context context) {
    int buttonColor = ThemeStyler.getButtonColor(context);
    setBrandedBackgroundTint(buttonColor);
  }

  public final ColorStateList createTintStateList(@ColorInt int bgColor) {
    // ColorStateList uses the first row whose states all match. A pressed button therefore gets
    // the first color whether it is enabled or not, so the rows must stay in this order.
    int[][] states = new int[][] {
            new int[] {android.R.attr.state_pressed}, // pressed
            new int[] { android.R.attr.state_enabled}, // enabled
            new int[] {-android.R.attr.state_enabled}  // disabled
    };

    int[] colors = new int[] {
            HtmlUtils.hexToColor(bgColor),
            bgColor,
            ContextCompat.getColor(getContext(), R.color.almost_white)
    };

    return new ColorStateList(states, colors);
  }

}
