/*
 * Reads and writes the user's PIN and registered mobile number in the app's shared preferences.
 * getStoredPin tries the "STORED_PIN" key, then "SVERSION_CODE", then the stored token's access
 * token. saveRegistration calls CipherManager.loadCredentials before it writes, and it stores the
 * PIN under "SVERSION_CODE", the key that getStoredPin falls back to.
 */
package de.norlalin.htd.android.lib.util;

import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.api.oauth.Token;
import de.norlalin.htd.android.lib.network.CipherManager;
import de.norlalin.sys4.lib.Md5Digest;

public class CredentialStore {
    public static String getStoredPin() {
        final SharedPreferences appPrefs = AppPrefs.getPreferences();

        String pin = appPrefs.getString("STORED_PIN", "");
        if (StringUtils.isBlank(pin)) {
            pin = appPrefs.getString("SVERSION_CODE", "");
        }
        if (StringUtils.isBlank(pin)) {
            final Token storedToken = AppPrefs.getStoredToken();
            if (storedToken != null) {
                pin = storedToken.getAccessToken();
            }
        }
        // If both keys are blank and no token is stored, the result is the last blank preference
        // value, which is normally "".
        return pin;
    }

    public static String getPinOrScode() {
        return getStoredPin();
    }

    public static void saveRegistration(final String regMobile,
                                        final String pin) {

        CipherManager.getInstance().loadCredentials();

        final SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();

        if (StringUtils.isValid(pin)) {
            // a 32 character pin is stored as it is, any other pin is hashed first
            final String pinHash = pin.length() != 32 ? new Md5Digest(pin)
                    .getHexDigest() : pin;
            editor.putString("SVERSION_CODE", pinHash);
        }
        editor.putString("REG_MOB", regMobile);
        // apply() writes to disk in the background; later reads through the same preferences see
        // the new values at once.
        editor.apply();
    }
}
