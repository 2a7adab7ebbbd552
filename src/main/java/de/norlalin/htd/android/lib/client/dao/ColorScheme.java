/*
 * Map of color names to color strings, with lookup by name.
 */
package de.norlalin.htd.android.lib.client.dao;

import android.graphics.Color;

import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StyleInfoTable;

import java.util.HashMap;

public class ColorScheme {

	public HashMap<String, String> colors = new HashMap<>();

	/**
	 * Returns defaultColor when the map is null, the name is missing or maps to null, or
	 * Color.parseColor rejects the string, e.g. "#zz0000"; only that last case is logged.
	 */
	public int getColor(String colorName, int defaultColor) {
		String colorStr = colors != null && colors.containsKey(colorName) ? colors.get(colorName) : null;
		if (colorStr != null) {
			try {
				return Color.parseColor(colorStr);
			} catch (IllegalArgumentException e) {
				LogHelper.error(StyleInfoTable.class.getSimpleName(), "Invalid color name: " + colorName + " - " + colorStr);
			}
		}
		return defaultColor;
	}
}
