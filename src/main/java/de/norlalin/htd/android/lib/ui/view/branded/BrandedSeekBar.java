/*
 * Seek bar whose progress drawable and thumb are both color-filtered with the theme's button color
 * at construction, in applyBrandedTint.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import de.norlalin.htd.android.lib.config.ThemeStyler;

public class BrandedSeekBar extends AppCompatSeekBar {

  public BrandedSeekBar(Context context) {
    super(context);

    applyBrandedTint(context);
  }

  public BrandedSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    applyBrandedTint(context);
  }

  public BrandedSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    applyBrandedTint(context);
  }

  public final void applyBrandedTint(Context context) {
    int buttonColor = ThemeStyler.getButtonColor(context);

    Drawable seekDrawable = getProgressDrawable();
    // The filter covers the whole progress drawable, so its filled and unfilled parts get the same
    // buttonColor.
    seekDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);

    // Drawables replaced later through setThumb or setProgressDrawable are not filtered again.
    Drawable thumbDrawable = getThumb();
    thumbDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
  }

}
