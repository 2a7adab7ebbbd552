/*
 * Static helpers around one private preference store named "HTD", plus a few string and number
 * utilities. Most methods read or write a single key, and pairs of methods share keys: setToken
 * and getStoredToken keep a Token as Gson JSON under "token", and storeCheckedInKvp and
 * isCheckedIn compare a stored "REG_MOB:verbundId" string. logout blanks those keys and clears
 * related managers, so the getters then fall back to their defaults. Most writes use apply, which
 * is asynchronous, while setActiveKvp and the recovery path of isDefaultVbaLayout use commit,
 * which finishes writing before it returns.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.api.oauth.LimitedToken;
import de.norlalin.htd.android.lib.api.oauth.Token;
import de.norlalin.htd.android.lib.api.oauth.TokenManager;
import de.norlalin.htd.android.lib.callback.StringPredicate;
import de.norlalin.htd.android.lib.cibo.CheckInManager;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.messages.FirebaseMessagingHelper;
import de.norlalin.htd.android.lib.network.CipherManager;
import de.norlalin.htd.android.payment.logpay.LogPayManager;

public class AppPrefs {
   public static final String[] columnKeys = new String[]{"ts", "area", "time", "users", "comf", "qual", "vfd", "from", "to", "zone", "ident", "route"};

   /**
    * Stores the kvp together with the current AppConfig version so both go out in one commit,
    * which blocks until written. getActiveKvp returns -1 until this has run.
    */
   public static void setActiveKvp(Context context, int kvp) {
      LogHelper.error("EjcGlobal", "setAktivKvp: " + kvp);
      Editor edit = getPreferences().edit();

      try {
         edit.putInt("ACTIVE_KVP", kvp);
         edit.putString("ACTIVE_TM_VERSION", AppConfig.getInstance(context).getVersion());
      } catch (NumberFormatException e) {
         LogHelper.error("EjcGlobal", "NumberFormatException in storeTarif");
      }

      edit.commit();
   }

   public static int getActiveKvp() {
      return getPreferences().getInt("ACTIVE_KVP", -1);
   }

   /**
    * True only when the whole string parses as a 32-bit int: "42" and "-7" pass, while "4.2", ""
    * and "99999999999" (overflow) fail. Null also fails, because parseInt throws
    * NumberFormatException for it.
    */
   public static boolean isNumeric(String value) {
      try {
         Integer.parseInt(value);
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }


   public static void setUseFingerprint(boolean enabled) {
      Editor edit = getPreferences().edit();
      edit.putBoolean("USE_FINGERPTINT", enabled);
      edit.apply();
   }

   public static String getSVersionCode() {
      return getPreferences().getString("SVERSION_CODE", "");
   }

   /**
    * Each call asks for the "HTD" store in private mode through the application from AppContext;
    * every accessor in this class goes through here, so all keys share that one store.
    */
   public static SharedPreferences getPreferences() {
      return ObfuscatedPreferences.getInstance(AppContext.getApplication(), "HTD", Context.MODE_PRIVATE);
   }

   public static boolean getTurnOffRequestsEncoding() {
      return getPreferences().getBoolean("TURN_OFF_REQUESTS_ENCODING", false);
   }

   /**
    * Returns the editor with the pin staged but not saved; the caller must still apply or commit
    * it, as setStoredPin does.
    */
   public static Editor putStoredPin(String pin) {
      return getPreferences().edit().putString("STORED_PIN", pin);
   }

   public static boolean getFlag(String key) {
      return getPreferences().getBoolean(key, false);
   }

   /**
    * A missing key counts as not confirmed; setCiboAgbConfirmed is the writer here and only ever
    * stores true.
    */
   public static boolean isCiboAgbConfirmed() {
      return getPreferences().contains("cibo_agb_confirmed") ? getPreferences().getBoolean("cibo_agb_confirmed", false) : false;
   }

   /**
    * The returned predicate hands every string to isAlwaysTrue, so it accepts any input, including
    * null.
    */
   public static StringPredicate getFingerprintCallback() {
      return new StringPredicate() {
         @Override
         public boolean test(String t) {
            return isAlwaysTrue(t);
         }
      };
   }

    /**
     * The database config reset, notification cancel and LogPay feature reload run only when
     * AppContext has an application; everything after them runs regardless. Blanking REG_MOB makes
     * isCheckedIn fail for any stored check-in, and emptying "token" and "cibo_limited_token"
     * makes their getters return null.
     */
    public static void logout() {
        Context context = AppContext.getApplication();
        if (context != null) {
            HandyTicketDatabase.getInstance(context).resetConfig();
            NotificationHandler.getInstance(context).cancelAllNotifications();
            LogPayManager.getInstance().loadOrganisationFeatures(context);
        }
        new TokenManager().logout();
        Editor edit = getPreferences().edit();
        edit.putString("REG_MOB", "");
        edit.putString("STORED_PIN", "");
        edit.putString("SVERSION_CODE", "");
        edit.putString("token", "");
        edit.putString("cibo_limited_token", "");
        edit.putInt("NOTI_NUM_ACTIVE_TICKETS", 0);
        // LOGPAY_REGISTERED is removed rather than overwritten, so a later contains() check on it
        // gives false.
        edit.remove("LOGPAY_REGISTERED");
        edit.apply();
        LogPayManager.getInstance().clearCache();
        ProcessDataHandler.resetState();
        CipherManager.getInstance().clearCredentials();
        CheckInManager.INSTANCE.clearAccessToken();
        AnalyticsManager.getInstance().logEvent("logout");
        FirebaseMessagingHelper.getInstance().unsubscribeStoredTopics();
    }

   public static void clearCheckedInKvp() {
      getPreferences().edit().remove("checked_in_kvp").apply();
   }

   /**
    * Stores "<REG_MOB>:<verbund id>", e.g. "abc:7" for REG_MOB "abc" and id 7; isCheckedIn
    * rebuilds the same string to compare.
    */
   public static void storeCheckedInKvp() {
      String value = getPreferences().getString("REG_MOB", "") + ":" + VerbundHolder.getVerbundId();
      getPreferences().edit().putString("checked_in_kvp", value).apply();
   }

   public static void setCiboAgbConfirmed() {
      getPreferences().edit().putBoolean("cibo_agb_confirmed", true).apply();
   }

   /**
    * The key includes the Verbund id, e.g. "sm_search_7" for id 7, so each Verbund keeps its own
    * setting; setSmSearchEnabled writes the same key.
    */
   public static boolean isSmSearchEnabled() {
      return getPreferences().getBoolean("sm_search_" + VerbundHolder.getVerbundId(), false);
   }

   public static boolean isUseFingerprint() {
      return getPreferences().getBoolean("USE_FINGERPTINT", false);
   }

   public static void setTurnOffRequestsEncoding(boolean value) {
      getPreferences().edit().putBoolean("TURN_OFF_REQUESTS_ENCODING", value).apply();
   }

   /**
    * Stores false instead of removing the key; getFlag also reads a missing key as false, so both
    * states give the same answer there.
    */
   public static void clearFlag(String key) {
      getPreferences().edit().putBoolean(key, false).apply();
   }

   public static void setFlag(String flag) {
      Editor sprEdit = getPreferences().edit();
      sprEdit.putBoolean(flag, true);
      sprEdit.apply();
   }

   /**
    * Parses the Gson JSON written by setToken; an empty string, which is both the logout value and
    * the missing-key default, gives null, and so does any parse failure.
    */
   public static Token getStoredToken() {
      String token = getPreferences().getString("token", "");
      if (!TextUtils.isEmpty(token))
         try {
            return new Gson().fromJson(token, Token.class);
         } catch (Exception e) {
            return null;
         }
      return null;
   }

   /**
    * True for package names starting with "de.norlalin" but not "de.norlalin.test", or when the
    * manifest config has a non-empty fingerprint-use entry.
    */
   public static boolean isInstalledAndConfigured(Context context) {
      return isNorlaLinPackage(context) || hasConfigEntry(context);
   }

   public static void setStoredPin(String pin) {
      putStoredPin(pin).apply();
   }

   /**
    * Prepends the length as at least two digits: "abc" gives "03abc". A 123-character input gets a
    * three-digit prefix, since leftPad never truncates.
    */
   public static String prefixLength(String input) {
      return leftPad(input.length(), 2) + input;
   }

   /**
    * Without a stored check-in this returns true. With one, it is true only while REG_MOB and the
    * Verbund id still match: a stored "abc:7" fails after logout, when REG_MOB is "" and the
    * rebuilt string is ":7".
    */
   public static boolean isCheckedIn() {
      if (getPreferences().contains("checked_in_kvp")) {
         String stored = getPreferences().getString("checked_in_kvp", "");
         String regMob = getPreferences().getString("REG_MOB", "");
         int verbundId = VerbundHolder.getVerbundId();
         return stored.equals(regMob + ":" + verbundId);
      } else {
         return true;
      }
   }


   // integer base-2 logarithm of the absolute value, 0 for 0
   public static int log2(long value) {
      // Math.abs(Long.MIN_VALUE) stays negative, so that input takes the else branch and also
      // yields 0, with an error log.
      value = Math.abs(value);
      int exponent;
      if (value > 0L) {
         exponent = 0;

         // Halving until 1 gives the floor of the logarithm: 12 -> 6 -> 3 -> 1 is three steps, so
         // log2(12) is 3.
         while (value != 1L) {
            value /= 2L;
            ++exponent;
         }
      } else {
         LogHelper.error("EjcGlobal", "getLog2 " + value);
         exponent = 0;
      }

      return exponent;
   }

   public static boolean isNorlaLinPackage(Context context) {
      return context.getPackageName().startsWith("de.norlalin") && !context.getPackageName().startsWith("de.norlalin.test");
   }

   public static void setKvbMigrationInfoShowDate(long localZonedDateTime) {
      getPreferences().edit().putLong("KVB_MIGRATION_INFO_SHOW_DATE", localZonedDateTime).apply();
   }

   public static void setFavoriteSortPosition(int position) {
      getPreferences().edit().putInt("FAVORITE_SORT_POSITION", position).apply();
   }

   public static boolean hasConfigEntry(Context context) {
      return !TextUtils.isEmpty(ManifestConfig.getInstance(context).getFingerprintUse());
   }

   /**
    * Same pattern as getStoredToken, for the "cibo_limited_token" key that setCiboLimitedToken
    * writes.
    */
   public static LimitedToken getCiboLimitedToken() {
      String token = getPreferences().getString("cibo_limited_token", "");
      if (!TextUtils.isEmpty(token))
         try {
            return new Gson().fromJson(token, LimitedToken.class);
         } catch (Exception e) {
            return null;
         }
      return null;
   }

   public static int getFavoriteSortPosition() {
      return getPreferences().getInt("FAVORITE_SORT_POSITION", 0);
   }

   public static int getVbaSelectedRouteType(int standardTypNumeric) {
      return getPreferences().getInt("VBA_SELECTED_ROUTE_TYPE", standardTypNumeric);
   }

   // pads with leading zeros up to the given length
   public static String leftPadString(String text, int length) {
      // Text already at or above the length comes back unchanged: ("7", 3) gives "007", ("1234",
      // 3) gives "1234".
      while (text.length() < length) {
         text = "0" + text;
      }
      return text;
   }

   // pads the number with leading zeros up to the given length
   public static String leftPad(int number, int length) {
      // Pads the decimal text, so leftPad(5, 2) is "05"; a minus sign counts toward the length, so
      // leftPad(-5, 3) is "0-5".
      String text = Integer.toString(number);
      while (text.length() < length) {
         text = "0" + text;
      }
      return text;
   }

   public static String leftPadNumber(int number, int targetLength) {
      return AppPrefs.leftPadString(Integer.toString(number), targetLength);
   }

   /**
    * When no version is stored, the DeviceInfo config version is copied in and persisted, so later
    * calls read it directly. The dotted string fills the slots of {1, 0, 0} from the left: "2.5"
    * gives {2, 5, 0}, and a part that isn't a number keeps its default, so an empty version gives
    * {1, 0, 0}.
    */
   public static int[] getTarifStructureVersion(Context context) {
      SharedPreferences preferences = AppPrefs.getPreferences();
      String savedVersion = preferences.getString("TARIF_STRUKTUR_VERSION", "");

      if (TextUtils.isEmpty(savedVersion)) {
         String deviceInfoConfigVersion = DeviceInfo.getInstance(AppContext.getApplication()).getConfigVersion();
         if (!TextUtils.isEmpty(deviceInfoConfigVersion)) {
            Editor editor = preferences.edit();
            editor.putString("TARIF_STRUKTUR_VERSION", deviceInfoConfigVersion);
            editor.apply();
            savedVersion = deviceInfoConfigVersion;
         }
      }

      String[] versionSplit = savedVersion.split("\\.");
      int[] versionToSave = new int[]{1, 0, 0};

      for (int i = 0; i < versionSplit.length; ++i) {
         try {
            versionToSave[i] = Integer.parseInt(versionSplit[i]);
         } catch (NumberFormatException e) {
            LogHelper.error("EjcGlobal", "Illegal TARIF_STRUKTUR_VERSION TARIF_STRUKTUR_VERSION");
         }
      }
      return versionToSave;
   }


   // bit index of the lowest set bit, 0 for values below 1
   public static int lowestSetBitIndex(long value) {
      long bit = 1L;
      if (value < 1L) {
         return 0;
      } else {
         // Doubles a one-bit mask until it meets a set bit, then turns the mask into its index:
         // for 12 it tests 1, then 2, then matches 4, and log2(4) is 2.
         while ((bit & value) != bit) {
            bit *= 2L;
         }
         return log2(bit);
      }
   }

   /**
    * Builds one element as text: ("a", "1", {"k"}, {"v"}) gives <a k="v">1</a>. Attributes are
    * written only when both arrays are non-null and of equal length, and a null value gives an
    * empty element such as <a></a>.
    */
   public static String buildXmlElement(String element, String value, String[] attrNames, String[] attrValues) {
      String xmlNode = "<" + element;
      if (attrNames != null && attrValues != null && attrNames.length == attrValues.length) {
         for (int i = 0; i < attrNames.length; ++i) {
            xmlNode += " " + attrNames[i] + "=\"" + attrValues[i] + "\"";
         }
      }
      xmlNode += ">";
      if (value != null) {
         xmlNode += value;
      }
      return xmlNode + "</" + element + ">";
   }

   public static void setLocalBrightness(float brightness) {
      Editor edit = getPreferences().edit();
      edit.putFloat("_LOCAL_BRIGHTNESS_", brightness);
      edit.apply();
   }

   /**
    * Splits the stored or default string on commas and trims each part; Boolean.parseBoolean gives
    * true only for "true" in any letter case, so "true, FALSE,x" gives {true, false, false}.
    */
   public static boolean[] getBooleanArray(Context context, String key, String defaultValue) {
      String[] parts = getPreferences().getString(key, defaultValue).split(",");
      boolean[] result = new boolean[parts.length];

      for(int i = 0; i < result.length; ++i) {
         try {
            result[i] = Boolean.parseBoolean(parts[i].trim());
         } catch (Exception e) {
            result[i] = true;
         }
      }
      return result;
   }

   public static int getVbaMaxUmstiege(int maxUmstiegInitial) {
      return getPreferences().getInt("VBA_MAX_UMSTIEGE", maxUmstiegInitial);
   }

   public static void setSmSearchEnabled(boolean value) {
      getPreferences().edit().putBoolean("sm_search_" + VerbundHolder.getVerbundId(), value).apply();
   }

   /**
    * A missing key counts as the default layout (1). If the read throws, the key is rewritten to 1
    * with commit and true is returned.
    */
   public static boolean isDefaultVbaLayout(FragmentActivity activity) {
      try {
         return getPreferences().getInt("_DEFAULT_VBA_LAYOUT", 1) == 1;
      } catch (Exception e) {
         Editor edit = getPreferences().edit();
         edit.putInt("_DEFAULT_VBA_LAYOUT", 1);
         edit.commit();
         return true;
      }
   }

   /**
    * Linear search of its own twelve-key table: "route" gives 11, and an unknown key gives 0, the
    * same result as "ts".
    */
   public static int indexOfColumn(String key) {
      String[] keys = new String[]{"ts", "area", "time", "user", "comf", "qual", "vfd", "von", "nach", "in", "ident", "route"};

      for(int i = 0; i < keys.length; ++i) {
         if (key.compareTo(keys[i]) == 0) {
            return i;
         }
      }
      return 0;
   }

   public static float getLocalBrightness(float defaultValue) {
      return getPreferences().getFloat("_LOCAL_BRIGHTNESS_", defaultValue);
   }

   /**
    * Returns the AppConfig text only when the manifest enables the before-buy dialog and the text
    * isn't blank; every other case gives null.
    */
   public static String getTextBeforeBuy(Context context) {
      String result;
      if (ManifestConfig.getInstance(context).isDialogTextBeforeBuy()) {
         String textBeforeBuyFromInfo = AppConfig.getInstance(context).getTextBeforeBuyFromInfo();
         if (StringUtils.isBlank(textBeforeBuyFromInfo)) {
            return null;
         }
         result = !StringUtils.isBlank(textBeforeBuyFromInfo) ? textBeforeBuyFromInfo : null;
         return result;
      } else {
         result = null;
      }
      return result;
   }

   public static int getVbaWalkingSpeed(int defaultValue) {
      return getPreferences().getInt("VBA_GEH_GESCHWINDIGKEIT", defaultValue);
   }

   /**
    * Gives false when there is no application context or the read throws; otherwise it returns the
    * stored "log_to_file" flag, which defaults to false.
    */
   public static boolean isLogToFile() {
      Context context = AppContext.getApplication();
      if (context != null) {
         try {
            return getPreferences().getBoolean("log_to_file", false);
         } catch (Exception e) {
            return false;
         }
      }
      return false;
   }

   public static void setLogToFile(boolean enabled) {
      getPreferences().edit().putBoolean("log_to_file", enabled).apply();
   }

   /**
    * Stored as Gson JSON under "token"; getStoredToken parses it back.
    */
   public static void setToken(Token token) {
      getPreferences().edit().putString("token", new Gson().toJson(token)).apply();
   }

   public static void setCiboLimitedToken(LimitedToken token) {
      getPreferences().edit().putString("cibo_limited_token", new Gson().toJson(token)).apply();
   }

   public static boolean isAlwaysTrue(String value) {
      return true;
   }

}
