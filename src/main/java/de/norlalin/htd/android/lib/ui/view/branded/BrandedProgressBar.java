/*
 * Progress bar whose indeterminate drawable is recolored with the theme's button color when it is
 * constructed. applyBrandedTint reads the color, and setIndeterminateDrawableTint applies it as a
 * color filter.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;

import de.norlalin.htd.android.lib.config.ThemeStyler;

public class BrandedProgressBar extends ProgressBar {

  public BrandedProgressBar(Context context) {
    super(context);

    applyBrandedTint(context);
  }

  public BrandedProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    applyBrandedTint(context);
  }

  public BrandedProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    applyBrandedTint(context);
  }

  public final void applyBrandedTint(Context context) {
    int buttonColor = ThemeStyler.getButtonColor(context);
    setIndeterminateDrawableTint(buttonColor);
  }

  private void setIndeterminateDrawableTint(@ColorInt int tintColor) {
    Drawable drawable = getIndeterminateDrawable();
    // SRC_IN keeps the drawable's alpha shape and replaces its color, so the indicator takes the
    // flat tint color. Only the drawable returned at this moment is filtered; a drawable set later
    // is not tinted.
    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  }

}
