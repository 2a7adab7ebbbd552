/*
 * Returns the first locale of the app resources' configuration. From Android N on it reads the
 * locale list, and on older releases the single locale field.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * The locale the app's resources are shown in.
 */
public class LocaleUtils {

    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
