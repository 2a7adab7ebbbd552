package de.norlalin.htd.android.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Encodes a value for use in a URL (UTF-8, form encoding).
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
