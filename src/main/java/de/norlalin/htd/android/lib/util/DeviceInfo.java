/*
 * Gathers identity values for the device, the operating system, this library and the host app, and
 * keeps them in public fields. The constructor runs init, which calls each resolve and build
 * method once and stores the result. The getters then return those stored values without
 * recomputing them, except getLanguage2, which reads the current locale on every call. getInstance
 * lazily creates one shared instance under a class lock, but the public constructor and public
 * field also allow other instances or replacing it. initialize does no device work; it only passes
 * the context to FileUtils.init.
 */
package de.norlalin.htd.android.lib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.Permissions;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;

import java.util.Locale;

public class DeviceInfo {

    public static DeviceInfo instance = null;

    /**
     * synchronized stops two threads from each building an instance on first use; the context from
     * the first call is the one used for resolution.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (DeviceInfo.instance == null) {
            DeviceInfo.instance = new DeviceInfo(context);
        }
        return DeviceInfo.instance;
    }

    public static void initialize(Context context) {
        FileUtils.init(context);
    }


    /**
     * <p>Constructor for DeviceInfo.</p>
     *
     * @param context a {@link android.content.Context} object.
     */
    public DeviceInfo(final Context context) {
        init(context);
    }


    /**
     * <p>getAppVersionCode.</p>
     *
     * @return a int.
     */
    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * <p>getAppVersionName.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getAppVersionName() {
        return appVersionName;
    }


    /**
     * <p>Getter for the field <code>appName</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getAppName() {
        return appName;
    }

    /**
     * <p>Getter for the field <code>configVersion</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getConfigVersion() {
        return configVersion;
    }


    /**
     * <p>Getter for the field <code>deviceId</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * <p>Getter for the field <code>deviceModel</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * <p>Returns the device language tags.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getLanguage2() {
        // From Android N on, all configured locales are returned as a comma-separated tag list,
        // for example "de-DE,en-US". Before N, only the primary language code such as "de" is
        // returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return LocaleList.getDefault().toLanguageTags();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }

    /**
     * <p>getLibVersion.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getLibVersion() {
        return libVersion;
    }

    /**
     * <p>getOsName.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getOsName() {
        return osName;
    }

    /**
     * <p>getOsVersion.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * <p>isVersionChanged.</p>
     *
     * @return a boolean.
     */
    public boolean isVersionChanged() {
        // True whenever the app's version name differs from the library version string, for
        // example app "2.3" against library "2.4".
        return !getAppVersionName().equals(getLibVersion());
    }

    /**
     * <p>resolveDeviceId.</p>
     *
     * @param aContext a {@link android.content.Context} object.
     *
     * @return a {@link java.lang.String} object.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public final String resolveDeviceId(final Context aContext) {
        final ContentResolver contentResolver = aContext.getContentResolver();
        // ANDROID_ID is the fallback identifier and is kept whenever no usable telephony id is
        // found.
        String deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        try {
            String imeiId = null;
            final TelephonyManager manager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);

            // The telephony id is only requested when READ_PHONE_STATE is granted. Any exception
            // from this block is swallowed and leaves ANDROID_ID in place.
            if (Permissions.hasPermission(aContext, Manifest.permission.READ_PHONE_STATE)) {
                imeiId = (manager != null) ? (manager.getDeviceId()) : ("");
            }
            if (StringUtils.isValid(imeiId)) {

                deviceId = imeiId;
            }
        } catch (final Exception ignored) {

        }

        // Guarantees a non-null result: if neither source gave a value, the literal "unknown" is
        // returned.
        if (deviceId == null) {
            deviceId = "unknown";
        }

        return deviceId;
    }

    /**
     * <p>buildDeviceModel.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public final String buildDeviceModel() {
        // Joins the device code name and the model; for example, DEVICE "abc" and MODEL "XY 1"
        // give "abc / XY 1".
        return Build.DEVICE + " / " + Build.MODEL;

    }

    public final String resolveOsName() {
        return "Android";
    }

    public final String resolveOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public final String resolveLibVersion(final Context aContext) {
        return aContext.getString(R.string.lib_version);
    }

    public final String resolveAppVersionName(final Context aContext) {
        String appVersionName = "undefined";

        try {

            final PackageInfo packageInfo = aContext.getPackageManager()
                    .getPackageInfo(aContext.getPackageName(), 0);
            // Falls back to "undefined" when the package manager cannot find the running package.
            appVersionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ignored) {

        }
        return appVersionName;
    }

    public final int resolveAppVersionCode(final Context aContext) {
        int appVersionCode = 0;

        try {

            final PackageInfo packageInfo = aContext.getPackageManager()
                    .getPackageInfo(aContext.getPackageName(), 0);
            // Uses the int versionCode field, which is deprecated in the SDK; returns 0 when the
            // package is not found.
            appVersionCode = packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException ignored) {

        }
        return appVersionCode;
    }

    public final String resolveAppName(final Context aContext) {
        String resolvedName = "(unknown)";
        try {
            final PackageManager pm = aContext.getPackageManager();
            final ApplicationInfo ai = pm
                    .getApplicationInfo(aContext.getPackageName(), 0);

            // A missing ApplicationInfo gives "(unknown)". Otherwise the label is passed through
            // StringUtils.escapeXml before it is stored, so getAppName returns the escaped form,
            // not the raw label. On NameNotFoundException the unescaped "(unknown)" default stays.
            resolvedName = (ai != null) ? ((String) pm
                    .getApplicationLabel(ai)) : ("(unknown)");

            // escape for XML
            resolvedName = StringUtils.escapeXml(resolvedName);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return resolvedName;
    }

    public final String resolveConfigVersion(final Context aContext) {
        return ManifestConfig.getInstance(aContext).getTmsConfig();
    }

    public String describeKvp(final Context context) {
        // Read from the database on each call instead of being cached in a field, then prefixed
        // with "KVP: ".
        final String kvp = HandyTicketDatabase.getInstance(context).getPkvpTarifName();
        return "KVP: " + kvp;
    }

    /**
     * Can be called again on an existing instance to refresh every stored value from a new
     * context.
     */
    public final void init(final Context aContext) {
        deviceId = resolveDeviceId(aContext);
        deviceModel = buildDeviceModel();
        osName = resolveOsName();
        osVersion = resolveOsVersion();
        this.libVersion = resolveLibVersion(aContext);
        appVersionName = resolveAppVersionName(aContext);
        this.appVersionCode = resolveAppVersionCode(aContext);
        appName = resolveAppName(aContext);
        configVersion = resolveConfigVersion(aContext);
    }

    // Version-Properties

    public String appName;

    public String configVersion;

    public String deviceId;

    public String deviceModel;

    public int appVersionCode;

    public String appVersionName;

    public String osName;

    public String osVersion;

    public String libVersion;

}
