/*
 * Sets an activity window's screen brightness from either the system brightness setting or a
 * locally stored value. setScreenBrightness asks getBrightness for a level and writes it into the
 * window's layout parameters. In system mode, getBrightness also saves the scaled system level
 * through AppPrefs, so the local value follows the last system reading taken here.
 */
package de.norlalin.htd.android.lib.system.brightness;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.util.Arrays;

public final class BrightnessManager {

    public static void setScreenBrightness(Activity activity, boolean useSystemBrightness) {
        // A null activity leaves the window untouched.
        if (activity != null) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            layoutParams.screenBrightness = getBrightness(activity, useSystemBrightness);
            // The modified parameters take effect only once they are written back to the window.
            activity.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * With system brightness the setting (0 to 255) is scaled by 255 and stored, and full
     * brightness (1f) is returned. For example, 255 stores 1.0 and returns 1f. If reading the
     * setting fails, 0.5f is returned.
     */
    public static float getBrightness(final Context context, boolean useSystemBrightness) {
        float resultBrightness = 0.5f;
        if(useSystemBrightness) {
            try {
                float brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                LogHelper.info("BrightnessManager", "brightness: " + brightness);
                resultBrightness = brightness / 255f;
                AppPrefs.setLocalBrightness(resultBrightness);
                resultBrightness = 1f;
            } catch (Exception e) {
                LogHelper.error("BrightnessManager", "Error while loading brightness. " + Arrays.toString(e.getStackTrace()));
            }
        } else {
            // Local mode reads the stored value, passing 0.5f, the same fallback used when the
            // system read fails.
            resultBrightness = AppPrefs.getLocalBrightness(0.5f);
        }
        return resultBrightness;
    }
}
