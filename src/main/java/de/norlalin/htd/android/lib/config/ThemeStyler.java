/*
 * Colors views from a style table that the database loads for the id saved under ACTIVE_KVP, and
 * swaps the system monospace typeface through reflection. getThemeColor caches that table in
 * colorScheme on first use, and the button and background helpers go through it; loadColorScheme
 * reloads the table. Text color follows an optional hex override and is white otherwise.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.StyleInfoTable;

import java.lang.reflect.Field;

/**
 * Helper class for determining and changing colors and fonts
 *
 */
public class ThemeStyler {

	public static StyleInfoTable colorScheme;

	/**
	 * Captured once when the class loads, before any method here can replace the field, so
	 * applyMonospaceFont restores the typeface that was in place at that time.
	 */
	public static Typeface defaultTypeface = Typeface.MONOSPACE;

	public static String fontColorHex = null;

	public static int getThemeColor(Context context, String colorSchemeName,
			int defaultColor) {
		// Loads only when no table is cached, so a later change of ACTIVE_KVP is not seen here
		// until loadColorScheme runs; with no saved id an empty StyleInfoTable is cached instead.
		if (colorScheme == null) {
			colorScheme = new StyleInfoTable();
			SharedPreferences pref = AppPrefs.getPreferences();

			int activekvp = pref.getInt("ACTIVE_KVP", -1);
			if (activekvp != -1) {
				colorScheme = HandyTicketDatabase.getInstance(context)
						.loadStyling(activekvp);
			}
		}
		return colorScheme.getColor(colorSchemeName, defaultColor);
	}

	public static boolean setButtonBackground(Context context, View v) {
		if (v == null)
			return false;
		v.setBackgroundColor(ThemeStyler.getButtonColor(context));
		return true;
	}

	public static void loadColorScheme(Context applicationContext) {
		SharedPreferences pref = AppPrefs.getPreferences();

		// Unlike getThemeColor this reloads on every call, but with no saved id it leaves the
		// current table as it is.
		int activekvp = pref.getInt("ACTIVE_KVP", -1);
		if (activekvp != -1) {
			colorScheme = HandyTicketDatabase
					.getInstance(applicationContext).loadStyling(activekvp);
		}

	}

	public static int getButtonColor(Context context) {
		return getThemeColor(context, "buttonColor", Color.GRAY);
	}

	public static boolean setTextWhite(Context context, TextView fragmentText) {
		if (fragmentText == null)
			return false;
		fragmentText.setTextColor(Color.WHITE);
		return true;
	}

	public static boolean setWhiteBackground(Context context, View v) {
		if (v == null)
			return false;
		v.setBackgroundColor(Color.WHITE);
		return true;
	}

	public static void applyTextColor(Context context, TextView fragmentText) {
		// A null override gives white text; otherwise Color.parseColor accepts forms such as
		// #RRGGBB or #AARRGGBB and throws IllegalArgumentException for text it cannot parse.
		if(fontColorHex ==null)
			ThemeStyler.setTextWhite(context, fragmentText);
		else
			fragmentText.setTextColor(Color.parseColor(fontColorHex));
	}

	public static void applyBackgroundColor(Context context, String colorProperty, View v) {
		if(v==null)
			return;
		v.setBackgroundColor(ThemeStyler.getThemeColor(context, colorProperty, Color.TRANSPARENT));
	}

	public static void applyMonospaceFont() {
		setSystemTypeface("MONOSPACE", defaultTypeface);
	}

	public static void applyUbuntuFont(Context context) {
		// Replaces the MONOSPACE field, so later reads of Typeface.MONOSPACE anywhere in the
		// process return the Ubuntu-L asset font.
		setSystemTypeface("MONOSPACE",Typeface.createFromAsset(context.getAssets(),"Ubuntu-L.ttf"));
	}

	// Replaces a static Typeface field via reflection
	public static void setSystemTypeface(String fontName, Typeface newTypeface) {
		// Every exception is caught and printed, so a failed lookup leaves the typeface unchanged
		// and the caller is not told.
		try {
			Field staticField = Typeface.class.getDeclaredField(fontName);
			staticField.setAccessible(true);
			staticField.set(null, newTypeface);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setFontColorOverride(String color) {
		fontColorHex = color;
	}
}
