/*
 * Resolves the backend, help, authentication and web-view addresses the app uses, mostly derived
 * from one selected server URL. getServerUrl computes that URL once and keeps it in the static
 * cachedServerUrl, and most host checks and derived URLs read it from there. To change the server,
 * call saveServerUrl, which updates both the stored preference and the cache. Builds whose
 * configured target is not a test host always adopt that target, while test builds reuse the
 * server stored in SharedPreferences, so a chosen test server survives restarts. Nested holder
 * classes group the URLs by area, and several read the active tariff, Verbund id or default locale
 * on each call.
 */
package de.norlalin.htd.android.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.ipsi.AssortmentHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class ServerUrls {
   /**
    * Empty until getServerUrl first resolves it; while it is blank, each getServerUrl call
    * resolves it again.
    */
   public static String cachedServerUrl = "";
   /**
    * Reassigned by getServerUrlList on each call from the ';'-separated preference, so it reflects
    * the last read.
    */
   public static List<String> cachedServerUrlList;

   /**
    * Appends the given path to the portals root, e.g. "/dataportal" gives the server URL followed
    * by "/portals/dataportal".
    */
   public static String buildPortalUrl(String portal) {
      return getPortalsUrl() + portal;
   }

   public static String getDataportalUrl() {
      return buildPortalUrl("/dataportal");
   }

   public static String getEntitlementUrl() {
      return buildPortalUrl("/entitlement");
   }

   public static String getPinForgottenUrl() {
      return getServerUrl() + "/pin-vergessen";
   }

   public static String getPortalsUrl() {
      return getServerUrl() + "/portals";
   }

   /**
    * Starts from a fixed default registration URL. The active tariff's registration URL replaces
    * it when the database has one, and an enabled assortment overrides both with a string
    * resource.
    */
   public static String getActiveServerUrl() {
      Context app = AppContext.getApplication();
      String url = "https://www.mobilefare.example/";
      Catalog tarif = HandyTicketDatabase.getInstance(app).getTarif(AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0));
      if (tarif != null && tarif.getRegUrl() != null) {
         url = tarif.getRegUrl();
      }

      if (AssortmentHelper.isAssortmentEnabled(app)) {
         url = app.getString(R.string.registration_url_ipsi);
      }

      // If the chosen URL's scheme and host differ from the selected server, that base is swapped
      // for the server URL, so the path is kept but points at the current backend; e.g. a tariff
      // URL on the production host becomes the same path on a selected beta server.
      String baseUrlBackend = buildBaseUrl(Uri.parse(url));
      if (!getServerUrl().equals(baseUrlBackend)) {
         url = url.replace(baseUrlBackend, getServerUrl());
      }

      return url;
   }

   /**
    * An empty stored list is seeded with four built-in hosts and written back, so later calls read
    * the saved preference instead.
    */
   public static List<String> getServerUrlList() {
      String serverListString = getSetting("serverUrlList");
      if (!serverListString.equals("")) {
         String[] urls = serverListString.split(";");
         cachedServerUrlList = Arrays.asList(urls);
      } else {
         String[] urls = new String[]{"https://beta.mobilefare.example", "https://test.mobilefare.example", "https://dev.mobilefare.example", "https://contractor-dev.vendor.example"};
         cachedServerUrlList = Arrays.asList(urls);
         saveServerUrlList(urls);
      }

      return cachedServerUrlList;
   }

   public static String getConfiguredServerUrl() {
      return ManifestConfig.getInstance(AppContext.getApplication()).getTargetUrl();
   }

   /**
    * Substring check on getServerUrl, so a host containing the fragment anywhere counts.
    */
   public static boolean isBetaHost() {
      return getServerUrl().contains("beta.mobilefare");
   }

   public static boolean isTvmOrBetaServer() {
      return isTvmOrBetaUrl(getServerUrl());
   }

   public static boolean isDevHost() {
      return getServerUrl().contains("dev.mobilefare");
   }

   public static boolean isConfiguredTestHost() {
      String url = getConfiguredServerUrl();
      return isTvmOrBetaUrl(url) || isEvmOrDevUrl(url);
   }

   public static boolean isEvmOrDevServer() {
      return isEvmOrDevUrl(getServerUrl());
   }

   public static boolean isProductionHost() {
      return getServerUrl().startsWith("https://www.mobilefare.example") || getServerUrl().matches("http(s)?://(www\\.)?mobilefare\\.example(/)?");
   }

   /**
    * Resolved lazily: when the cache is blank, the manifest target decides the path, with a fixed
    * production default used when that target is null.
    */
   public static String getServerUrl() {
      if (StringUtils.isBlank(cachedServerUrl)) {
         String configuredUrl = getConfiguredServerUrl();
         if (configuredUrl == null) {
            configuredUrl = "https://www.mobilefare.example";
         }

         // A non-test target is saved as-is on every resolution and overrides any earlier stored
         // choice. A tvm, beta, evm or dev target instead restores the stored server, so a
         // switched test server persists.
         if (!isEvmOrDevUrl(configuredUrl) && !isTvmOrBetaUrl(configuredUrl)) {
            saveServerUrl(configuredUrl);
         } else {
            restoreServerUrl(configuredUrl);
         }
      }

      return cachedServerUrl;
   }

   /**
    * commit() writes synchronously before the cache is updated, so the preference and
    * cachedServerUrl agree once this returns.
    */
   public static void saveServerUrl(String url) {
      SharedPreferences.Editor preferencesEditor = AppPrefs.getPreferences().edit();
      preferencesEditor.putString("serverUrl", url).commit();
      cachedServerUrl = url;
   }

   /**
    * A missing key reads as an empty string, which callers treat as not set.
    */
   public static String getSetting(String key) {
      return AppPrefs.getPreferences().getString(key, "");
   }

   public static boolean isTvmOrBetaUrl(String url) {
      return url != null && (url.contains("tvm.mobilefare.example") || url.contains("beta.mobilefare.example"));
   }

   public static boolean isEvmOrDevUrl(String url) {
      return url != null && (url.contains("evm.mobilefare.example") || url.contains("dev.mobilefare.example"));
   }

   /**
    * With no stored server, only the scheme and host of the configured URL are saved, dropping any
    * path or port. Otherwise the stored value becomes the cache without a write.
    */
   public static void restoreServerUrl(String configuredApiUrl) {
      if (StringUtils.isBlank(getSetting("serverUrl"))) {
         saveServerUrl(buildBaseUrl(Uri.parse(configuredApiUrl)));
      } else {
         cachedServerUrl = getSetting("serverUrl");
      }

   }

   public static void saveServerUrlList(String... serverUrlList) {
      String oldServerList = getSetting("serverUrlList");
      String newServerList = oldServerList;

      for (String serverUrl : serverUrlList) {
         String preparedServerUrl = serverUrl.replace(";", ":");
         if (!preparedServerUrl.startsWith("http://") && !preparedServerUrl.startsWith("https://")) {
            preparedServerUrl = "http://" + preparedServerUrl;
         }

         newServerList = newServerList.isEmpty() ? preparedServerUrl : newServerList + ";" + preparedServerUrl;
      }

      SharedPreferences.Editor preferencesEditor = AppPrefs.getPreferences().edit();
      preferencesEditor.putString("serverUrlList", newServerList).commit();
   }

   @NonNull
   public static String buildBaseUrl(Uri uri) {
      return uri.getScheme() + "://" + uri.getHost();
   }

   public static final class ApiHostUrls {
      /**
       * Beta is checked before dev, and every other server, production or not, maps to the plain
       * api subdomain.
       */
      public static String getApiBaseUrl() {
         String apiPart = "api";
         if (ServerUrls.isBetaHost()) {
            apiPart = "api-dev2";
         } else if (ServerUrls.isDevHost()) {
            apiPart = "api-dev3";
         }

         return String.format("https://%1$s.mobilefare.example", apiPart);
      }

      public static String getAboTokenUrl() {
         return getApiBaseUrl() + "/subscriptions/ABOToken";
      }
   }

   public static final class AuthUrls {
      public static String getAccountsBaseUrl() {
         // Production gets no suffix and beta and dev hosts get their own. Every remaining server,
         // including the plain test host, falls back to the test accounts host.
         String path = ServerUrls.isProductionHost() ? "" : (ServerUrls.isBetaHost() ? ".beta" : (ServerUrls.isDevHost() ? ".dev" : ".test"));
         return String.format("https://accounts%1$s.mobilefare.example", path);
      }

      public static String getOpenIdConnectUrl() {
         return getAccountsBaseUrl() + "/auth/realms/htd/protocol/openid-connect";
      }

      public static String getAuthUrl() {
         return getOpenIdConnectUrl() + "/auth";
      }

      public static String getClientId() {
         return "YOUR_CLIENT_ID";
      }
   }

   public static final class CiboUrls {
      public static String getCiboHost() {
         // Two-way split only: any server not recognised as production, including dev hosts, uses
         // the beta host.
         String path = ServerUrls.isProductionHost() ? "" : "beta.";
         return String.format("https://cibo.%1$smobilefare.example", path);
      }

      public static String getCiboBaseUrl() {
         // Same two-way split: any non-production server gets the test backend.
         return ServerUrls.isProductionHost() ? "https://backend11.region-backend.example/" : "https://cibo-test.vendor.example";
      }
   }

   public static final class ExternalLinks {
      /**
       * Builds the route from the start and end coordinates of the segment, so both points and
       * their locations must be non-null.
       */
      public static String getGoogleMapsRouteUrl(Teilstrecke ts) {
         return "http://maps.google.com/maps?saddr=" + ts.getStart().getLocation().getLatitude() + "," + ts.getStart().getLocation().getLongitude() + "&daddr=" + ts.getZiel().getLocation().getLatitude() + "," + ts.getZiel().getLocation().getLongitude() + "&dirflg=w";
      }

      public static String getPlayStoreUrl() {
         return "https://play.google.com/store/apps/details?id=" + "YOUR_APP_ID";
      }
   }

   public static final class FirebaseUrls {
      /**
       * A case-insensitive match on "en" selects the English page; any other value, including
       * null, selects the German one.
       */
      public static String getChangeEmailErrorUrl(String lang) {
         return ("en".equalsIgnoreCase(lang)) ? "https://webpages.example/change_email_error_already_exists_en.html" : "https://webpages.example/change_email_error_already_exists_de.html";
      }

      public static String getPaymentInfoUrl() {
         return "https://webpages.example/payment_info.html";
      }
   }

   public static final class HelpUrls {
      public static String getAgbUrl() {
         // Uses the terms page under the help base only when a tariff-specific help host exists,
         // that is, when the active URL contains "/x/". Otherwise it returns the fixed default
         // site.
         return !getHelpHost().equals("https://www.mobilefare.example/") ? getHelpBase() + "agb.html" : "https://www.mobilefare.example/";
      }

      /**
       * Matches the label against the localized menu string resources. An unmatched label yields
       * an empty string rather than null.
       */
      public static String getHelpLinkForMenu(String menutext) {
         Context app = AppContext.getApplication();
         String searchurl;
         if (app.getText(R.string.menu_FAQ).toString().equals(menutext)) {
            searchurl = getFaqUrl();
         } else if (app.getText(R.string.menu_Kontakt).toString().equals(menutext)) {
            searchurl = SupportLinks.getSupportUrl();
         } else if (app.getText(R.string.menu_Impressum).toString().equals(menutext)) {
            searchurl = getImpressumUrl();
         } else if (app.getText(R.string.menu_DS).toString().equals(menutext)) {
            searchurl = getPrivacyUrl();
         } else if (app.getText(R.string.menu_AGB).toString().equals(menutext)) {
            searchurl = getAgbUrl();
         } else {
            searchurl = "";
         }

         return searchurl;
      }

      public static String getHelpBase() {
         String activeServerUrl = getActiveServerUrl();
         if (!StringUtils.isBlank(activeServerUrl)) {
            // Removes the "register.flow" page name, so a registration URL becomes its containing
            // directory.
            return activeServerUrl.replace("register.flow", "");
         }
         return "https://www.mobilefare.example/";
      }

      public static String getHelpHost() {
         String activeServerUrlHost = getActiveServerUrl();
         // Keeps everything up to and including "/x/" and appends the active tariff id, e.g.
         // ".../x/register.flow" with tariff 12 becomes ".../x/12".
         if (!StringUtils.isBlank(activeServerUrlHost) && activeServerUrlHost.contains("/x/")) {
            return activeServerUrlHost.substring(0, activeServerUrlHost.indexOf("/x/") + 3) + getActiveKvpId();
         }
         return "https://www.mobilefare.example/";
      }

      public static String getLocalizedHelpBase() {
         return getLocalizedHelpPath();
      }

      /**
       * Adds a slash and the default locale's language code, e.g. ".../x/12" becomes
       * ".../x/12/de/".
       */
      public static String getLocalizedHelpPath() {
         String lang = Locale.getDefault().getLanguage();

         return getHelpHost() + "/" + lang + "/";
      }

      public static String getPrivacyUrl() {
         String privacyUrl = "https://www.mobilefare.example/";
         // One Verbund id has its own privacy page. Otherwise the localized help path is used when
         // a tariff help host exists, else the default site.
         if (VerbundHolder.getVerbundId() == 6013) {
            privacyUrl = "https://transitpartner-c.example/datenschutz";
         } else if (!getHelpHost().equals("https://www.mobilefare.example/")) {
            privacyUrl = getLocalizedHelpPath() + "datenschutz.html";
         }

         return privacyUrl;
      }

      /**
       * Reads the ACTIVE_KVP preference. A value of 0, which is also the default when unset, falls
       * back to the database config value "pkvp" parsed as an int.
       */
      public static int getActiveKvpId() {
         int id = 0;

         try {
            id = AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0);
         } catch (NumberFormatException ignored) {
         }

         return id == 0 ? Integer.parseInt(HandyTicketDatabase.getInstance(AppContext.getApplication()).getConfigValue("pkvp")) : id;
      }

      public static String getFaqUrl() {
         return "https://www.mobilefare.example/faq/";
      }

      public static String getImpressumUrl() {
         return "https://www.mobilefare.example/impressum/";
      }

      public static final class SupportLinks {
         @NonNull
         public static String getContactUrl() {
            return HelpUrls.getLocalizedHelpBase() + "kontakt.html";
         }

         /**
          * Tries three sources in order: the REFTYPE_SUPPORT reference URL, then the per-Verbund
          * properties asset, then the localized contact page. An empty or null result moves on to
          * the next source.
          */
         public static String getSupportUrl() {
            String url = getReftypeSupportLink();
            if (!TextUtils.isEmpty(url)) {
               return url;
            }

            url = getSupportLinkFromProperties();
            if (!TextUtils.isEmpty(url)) {
               return url;
            }
            return getContactUrl();
         }

         /**
          * Loads the bundled properties asset and looks up the current Verbund id as the key. A
          * read failure is printed and leaves the table empty, so the result is null, which
          * getSupportUrl skips. The stream is closed in finally whether loading succeeded or not.
          */
         public static String getSupportLinkFromProperties() {
            Properties props = new Properties();
            InputStream resourceSupportLinks = null;

            try {
               resourceSupportLinks = AppContext.getApplication().getAssets().open("support_links.properties");
               props.load(resourceSupportLinks);
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
               if (resourceSupportLinks != null) {
                  try {
                     resourceSupportLinks.close();
                  } catch (IOException ignored) {
                  }
               }
            }

            return (String) props.get(String.valueOf(VerbundHolder.getVerbundId()));
         }

         public static String getReftypeSupportLink() {
            return AppConfig.getInstance(AppContext.getApplication()).getReferenceUrl("REFTYPE_SUPPORT");
         }
      }
   }

   public static final class WebViewUrls {
      public static String aboTermsUrlVerbund44 = "https://secureapp.transitpartner-a.example/app_abo_agb_wechsel.html";
      public static String aboTermsUrlVerbund57 = "http://www.transitpartner-b.example/32707.html#55";
      public static String baseUrl = "https://vcc-pc-ptd.provider.example/";
      /**
       * When non-empty, getWebViewBaseUrl returns this instead of any Verbund-specific page.
       */
      public static String overrideUrl;

      /**
       * Returns an empty string when no override is set and the Verbund is neither 44 nor 57.
       * baseUrl is not consulted here.
       */
      public static String getWebViewBaseUrl() {
         String result = "";
         if (TextUtils.isEmpty(overrideUrl)) {
            if (VerbundHolder.getVerbundId() == 44) {
               result = aboTermsUrlVerbund44;
            } else if (VerbundHolder.getVerbundId() == 57) {
               result = aboTermsUrlVerbund57;
            }
         } else {
            result = overrideUrl;
         }
         return result;
      }

      /**
       * Changes the shared static root used by the order, profile, register and subscriptions
       * URLs, so it affects all later calls.
       */
      public static void setBaseUrl(String baseUrl) {
         WebViewUrls.baseUrl = baseUrl;
      }

      public static void setOverrideUrl(String overrideUrl) {
         WebViewUrls.overrideUrl = overrideUrl;
      }

      public static String getOrderUrl() {
         return baseUrl + "/api/oauth/web-view/" + getLanguagePath() + "order";
      }

      public static String getProfileUrl() {
         return baseUrl + "/api/oauth/web-view/" + getLanguagePath() + "profile";
      }

      public static String getRegisterUrl() {
         return baseUrl + "/api/oauth/user/register";
      }

      public static String getSubscriptionsUrl() {
         return baseUrl + "/api/oauth/web-view/" + getLanguagePath() + "subscriptions";
      }

      /**
       * Only English gets its own path; every other locale maps to German.
       */
      public static String getLanguagePath() {
         return Locale.getDefault().getLanguage().equals("en") ? "en/" : "de/";
      }
   }

   public final static class SocialLinks {
      /**
       * Fixed external links, independent of the selected server.
       */
      public static String getFacebookUrl() {
         return "http://facebook.com/exampletransit";
      }

      public static String getNachtverkehrUrl() {
         return "http://www.citytransit.example/nachtverkehr";
      }

      public static String getTwitterUrl() {
         return "http://twitter.com/exampletransit";
      }
   }
}
