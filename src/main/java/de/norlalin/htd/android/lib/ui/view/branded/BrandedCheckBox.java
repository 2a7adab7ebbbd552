/*
 * Check box whose check mark is tinted from the theme's button color at construction. Each
 * constructor calls applyBrandedTint, which builds a two-state list with createTintStateList and
 * sets it as the button tint through CompoundButtonCompat.
 */
package de.norlalin.htd.android.lib.ui.view.branded;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.util.HtmlUtils;

public class BrandedCheckBox extends AppCompatCheckBox {

  public BrandedCheckBox(Context context) {
    super(context);

    applyBrandedTint(context);
  }

  public BrandedCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);

    applyBrandedTint(context);
  }

  public BrandedCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    applyBrandedTint(context);
  }

  public final void applyBrandedTint(Context context) {
    int buttonColor = ThemeStyler.getButtonColor(context);
    CompoundButtonCompat.setButtonTintList(this, createTintStateList(buttonColor));
  }

  public final ColorStateList createTintStateList(@ColorInt int checkedColor) {
    // The empty row matches any state, so it must stay last. Checked boxes get checkedColor, and
    // all other boxes get the color HtmlUtils.hexToColor derives from it.
    int[][] states = new int[][] {
        new int[] { android.R.attr.state_checked},
        new int[] {}
    };

    int[] colors = new int[] {
        checkedColor,
        HtmlUtils.hexToColor(checkedColor)
    };

    return new ColorStateList(states, colors);
  }

}
