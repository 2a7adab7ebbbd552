/*
 * Each method compares the running device's API level with one release's version code, so the
 * result is true on that release and on every later one.
 */
package de.norlalin.htd.android.lib.util;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public class SdkVersions {

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
