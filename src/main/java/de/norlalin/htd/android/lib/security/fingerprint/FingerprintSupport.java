/*
 * Static checks that together decide whether fingerprint use can be offered. Availability needs
 * all three of: the app configured in AppPrefs, fingerprint hardware with at least one enrolled
 * print, and the USE_FINGERPRINT permission on Marshmallow or later.
 */
package de.norlalin.htd.android.lib.security.fingerprint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.SdkVersions;

public final class FingerprintSupport {

    public static boolean isFingerprintAvailable(FragmentActivity activity) {
        // The && operators short-circuit, so the hardware and permission checks run only once the
        // app reports itself installed and configured.
        return AppPrefs.isInstalledAndConfigured(activity)
                && hasFingerprintHardware(activity)
                && hasFingerprintPermission(activity);
    }

    public static boolean hasFingerprintPermission(Context context){
        // Returns false below Marshmallow whatever the manifest grants.
        return SdkVersions.isAtLeastMarshmallow() && ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    public static boolean hasFingerprintHardware(Context ctx) {
        FingerprintManagerCompat fpm = FingerprintManagerCompat.from(ctx);
        // Hardware alone is not enough; with no enrolled fingerprint this returns false.
        return fpm.isHardwareDetected() && fpm.hasEnrolledFingerprints();
    }
}
