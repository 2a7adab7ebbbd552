/*
 * Small helpers for parameter values: parsing decimals written with a comma, shortening long
 * strings to their tail, and formatting an error message with a code.
 */
package de.norlalin.htd.android.lib.analytics.util;

import android.text.TextUtils;

import de.norlalin.htd.android.lib.util.StringUtils;

public class AnalyticsUtils {
    /**
     * Replaces every comma with a dot, so "12,5" becomes 12.5. Null returns null, and text such as
     * "1,234.5" becomes "1.234.5", which Double.parseDouble rejects with NumberFormatException.
     */
    public static Double parseDecimal(String decimal) {
        if (decimal == null) {
            return null;
        }

        String value = decimal.replace(",", ".");
        return Double.parseDouble(value);
    }

    /**
     * Keeps the last 100 characters when the string is longer: a 130-character path becomes
     * substring(30, 130). A null, empty or short string comes back unchanged.
     */
    public static String truncateValue(String string) {
        if (!TextUtils.isEmpty(string)) {
            int MaxLenth = 100;
            int ImportantLenth = 100;
            if (string.length() > MaxLenth) {
                string = string.substring(string.length() - ImportantLenth, string.length());
            }
        }

        return string;
    }

    /**
     * Hands message and code to StringUtils.format with a pattern that places the message, a
     * slash, then the code.
     */
    public static String formatMessage(String message, int code) {
        return StringUtils.format("%1$s / %2$d", message, code);
    }
}
