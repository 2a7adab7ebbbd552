/*
 * Reads typed values from a possibly null Android Bundle, checking containsKey first so that a
 * null bundle or an absent key returns the caller's default or null rather than a primitive
 * default.
 */
package de.norlalin.htd.android.lib.navigation.bundledata;

import android.os.Bundle;

import java.io.Serializable;

public final class BundleReader {
    /**
     * When the key is present but mapped to null, the Bundle overload also returns defaultValue.
     */
    public static String getString(String key, Bundle bundle, String defaultValue) {
        return containsKey(key, bundle)
                ? bundle.getString(key, defaultValue)
                : defaultValue;
    }

    public static int[] getIntArray(String key, Bundle bundle) {
        return containsKey(key, bundle)
                ? bundle.getIntArray(key)
                : null;
    }

    public static int getInt(String key, Bundle bundle) {
        return getIntOrDefault(key, bundle, 0);
    }

    /**
     * The primitive long is boxed here, so an absent key gives null while a stored 0 gives 0.
     */
    public static Long getLong(String key, Bundle bundle) {
        return containsKey(key, bundle)
                ? bundle.getLong(key)
                : null;
    }

    public static Serializable getSerializable(String key, Bundle bundle) {
        return containsKey(key, bundle)
                ? bundle.getSerializable(key)
                : null;
    }

    public static String getStringOrEmpty(String key, Bundle bundle) {
        return getString(key, bundle, "");
    }

    public static boolean containsKey(String key, Bundle bundle) {
        return null != bundle && bundle.containsKey(key);
    }

    /**
     * A present key yields its stored value boxed; only an absent key or a null bundle gives null.
     */
    public static Boolean getBooleanOrNull(String key, Bundle bundle) {
        return containsKey(key, bundle)
                ? bundle.getBoolean(key)
                : null;
    }

    public static int getIntOrDefault(String key, Bundle bundle, int defaultValue) {
        return containsKey(key, bundle)
                ? bundle.getInt(key, defaultValue)
                : defaultValue;
    }
}
