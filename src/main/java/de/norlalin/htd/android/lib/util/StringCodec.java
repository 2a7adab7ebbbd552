/*
 * URL-encodes and decodes text as UTF-8 form data, where a space becomes "+". Null is returned as
 * null, and when decoding meets a malformed escape such as "50%" the input comes back unchanged.
 */
package de.norlalin.htd.android.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding (UTF-8) of texts such as place names; null stays null.
 */
public class StringCodec {

    public static String encode(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String decode(String value) {
        try {
            return value == null ? null : URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
