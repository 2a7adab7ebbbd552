/*
 * Switch whose track and thumb are color-filtered from the theme's button color at construction,
 * in applyBrandedTint.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.util.HtmlUtils;

public class BrandedSwitch extends SwitchCompat {

  public BrandedSwitch(Context context) {
    super(context);

    applyBrandedTint(context);
  }

  public BrandedSwitch(Context context, AttributeSet attrs) {
    super(context, attrs);

    applyBrandedTint(context);
  }

  public BrandedSwitch(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    applyBrandedTint(context);
  }

  public final void applyBrandedTint(Context context) {
    int buttonColor = ThemeStyler.getButtonColor(context);

    Drawable trackDrawable = getTrackDrawable();
    // The track uses the color HtmlUtils.hexToColor derives from buttonColor, while the thumb uses
    // buttonColor itself, so the two parts differ. A color filter ignores checked state, so both
    // parts look the same whether the switch is on or off.
    trackDrawable.setColorFilter(HtmlUtils.hexToColor(buttonColor), PorterDuff.Mode.SRC_IN);

    Drawable thumbDrawable = getThumbDrawable();
    thumbDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
  }

}
