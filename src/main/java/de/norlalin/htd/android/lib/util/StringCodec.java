package de.norlalin.htd.android.lib.util;

/**
 * Converts place texts between their XML-escaped form (as sent in name mode, see
 * StringUtils.escapeXml) and plain text. Null stays null.
 */
public class StringCodec {

    public static String encode(String value) {
        return value == null ? null : StringUtils.escapeXml(value);
    }

    public static String decode(String value) {
        return value == null ? null : value.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
