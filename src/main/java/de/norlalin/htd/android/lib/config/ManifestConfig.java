/*
 * Copies the application's manifest meta-data into public static fields and serves them back
 * through getters on a lazily created singleton. getInstance builds the instance on its first call
 * and runs loadSettings whenever the cached bundle is still null, so a failed read is tried again
 * on the next call. loadSettings gets the bundle through readMetaData and fills the flags, strings
 * and the int from it. The instance getters only return these statics, so every instance and every
 * direct field access sees the same values.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.norlalin.htd.android.lib.util.LogHelper;

/**
 * grabs the "meta-data" part of the manifest.xml in the resources.
 *
 */
public final class ManifestConfig {

	/**
	 * getInstance never replaces this once it has been set.
	 */
	public static ManifestConfig instance = null;

	/**
	 * Stays null until a read returns a bundle; getInstance uses it as the "already loaded"
	 * marker.
	 */
	public static Bundle metaData=null;

	/**
	 * The flags derived from dontShow keys default to false in Java, so if the bundle never loads
	 * they all report their feature as disabled, the opposite of a loaded manifest that merely
	 * omits the key.
	 */
	public static boolean vbaEnabled;
	public static boolean psaEnabled;
	public static boolean hsmEnabled;
	public static boolean stmEnabled;
	public static boolean lnpEnabled;
	public static boolean datenLoeschenEnabled;
	public static boolean preferencesEnabled;
	public static boolean maxUmstiegeEnabled;
	public static boolean regionswahlEnabled;
	public static boolean topsellerShown=false;
	public static boolean dialogTextBeforeBuy=false;
	public static boolean hsmLiveButton=false;
    public static boolean mobilEinschraenkungenEnabled;
	public static boolean downloadStyling=false;
    public static boolean alternativeRegistrationButton = false;
	public static boolean aboItemShown = false;
	public static boolean ciboItemShown = false;

	public static boolean saveLogs=false;
	public static boolean ticketsHintShown=false;

	public static String targetUrl = null;
	public static String finishButtonPackage = null;
	public static String finishButtonClass = null;

	public static String tmsConfig = null;
	public static String mainMenuOrder = null;
    public static String drawerMenuOrder = null;
    public static String fingerprintUse = null;

	/**
	 * Stays 0 when the bundle is missing or lacks the key, since Bundle.getInt returns 0 for
	 * absent keys.
	 */
	public static int infoSystemOwner = 0;

	/**
	 * configuration object reader
	 *
	 * @return the instance
	 */
	public static ManifestConfig getInstance(Context context) {
		// Creating the instance and loading the settings are checked separately, so a later call
		// with a valid context still loads the data if an earlier call had a null context.
		if (null == instance) {
			instance = new ManifestConfig();
		}
		if(metaData==null){
			loadSettings(context);
		}
		return instance;
	}

	/**
	 * Reads the meta-data bundle under the &lt;application&gt; tag. Returns
	 * null if the context is null or the application cannot be found.
	 */
	public static Bundle readMetaData( Context context ){
		// A null context skips the lookup and returns null, which leaves metaData null.
		if (context != null) {
			ApplicationInfo app;
			try {
				// GET_META_DATA is needed for the returned ApplicationInfo to carry its metaData
				// bundle, which is still null when the manifest declares no meta-data.
				app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				return app.metaData;
			} catch (PackageManager.NameNotFoundException e) {
				LogHelper.error(ManifestConfig.class.getName(),"Application with the given package name cannot be found on the system");
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * stores configuration options.
	 */
	public static void loadSettings(Context context) {
		metaData= readMetaData(context);
		if(metaData!=null) {
			// Bundle.getBoolean returns false for absent keys, so negating the dontShow keys
			// leaves each feature enabled unless the manifest sets the key to true; e.g. no
			// dontShowVBA entry gives vbaEnabled = true.
			vbaEnabled = !metaData.getBoolean("dontShowVBA");
			psaEnabled = !metaData.getBoolean("dontShowPSA");
			hsmEnabled = !metaData.getBoolean("dontShowHSM");
			stmEnabled = !metaData.getBoolean("dontShowStM");
			lnpEnabled = !metaData.getBoolean("dontShowLNP");
			datenLoeschenEnabled = !metaData.getBoolean("dontShowDatenLoeschen");
			preferencesEnabled = !metaData.getBoolean("dontShowPreferences");
			maxUmstiegeEnabled = !metaData.getBoolean("dontShowMaxUmstiege");
			regionswahlEnabled = !metaData.getBoolean("dontShowRegionswahl");
			// The show keys are not negated, so these features stay off unless the manifest sets
			// them to true.
			topsellerShown = metaData.getBoolean("showTopseller", false);
			dialogTextBeforeBuy = metaData.getBoolean("showDialogTextBeforeBuyFromInfo");
			hsmLiveButton = metaData.getBoolean("showHsmLiveButton");
			mobilEinschraenkungenEnabled = !metaData.getBoolean("dontShowMobilEinschraenkungen");
			metaData.getBoolean("assignToken");

			downloadStyling = metaData.getBoolean("downloadStyling");
            alternativeRegistrationButton = metaData.getBoolean("alternativeRegistrationButtonUi");
			saveLogs = metaData.getBoolean("saveLogs", false);
			ticketsHintShown = metaData.getBoolean("showTicketsHint", false);
            aboItemShown = metaData.getBoolean("showAboItem",false);
			ciboItemShown = metaData.getBoolean("showCiboItem", false);
			metaData.getString("propertyId");


			// Bundle.getString returns null for missing keys, so each of these fields becomes null
			// when it is not declared, overwriting any earlier value.
			targetUrl = metaData.getString("targetUrl");
			finishButtonPackage = metaData.getString("finishButtonIntentPackage");
			finishButtonClass = metaData.getString("finishButtonIntentClass");
			tmsConfig = metaData.getString("tmsv");
			mainMenuOrder = metaData.getString("mainMenuOrder");
            drawerMenuOrder = metaData.getString("drawerMenuOrder");
			fingerprintUse = metaData.getString("de.norlalin.FingerprintUse");
			infoSystemOwner = metaData.getInt("AuskunftssystemVerantwortlicher");
		}
	}

	public boolean isVbaEnabled() {
		return vbaEnabled;
	}

    public String getDrawerMenuOrder() {
	    return drawerMenuOrder;
    }

		public String getFingerprintUse(){
			return fingerprintUse;
		}

	public String getFinishButtonClass() {
		return finishButtonClass;
	}

	public String getFinishButtonPackage() {
		return finishButtonPackage;
	}

    public boolean isAlternativeRegistrationButton() {
        return alternativeRegistrationButton;
    }

	public boolean isDownloadStyling() {
		return downloadStyling;
	}

	public int getInfoSystemOwner() {
		return infoSystemOwner;
	}

	public String getMainMenuOrder() {
		return mainMenuOrder;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getTmsConfig() {
		return tmsConfig;
	}

	public boolean isSaveLogs() {
		return saveLogs;
	}

    public boolean isAboItemShown() {
        return aboItemShown;
    }

	public boolean isCiboItemShown() {
		return ciboItemShown;
	}

	public boolean isDatenLoeschenEnabled() {
		return datenLoeschenEnabled;
	}

	public boolean isDialogTextBeforeBuy() {
		return dialogTextBeforeBuy;
	}

	public boolean isHsmEnabled() {
		return hsmEnabled;
	}

	public boolean isHsmLiveButton() {
		return hsmLiveButton;
	}

	public boolean isLnpEnabled() {
		return lnpEnabled;
	}

	public boolean isMaxUmstiegeEnabled() {
		return maxUmstiegeEnabled;
	}

	public boolean isMobilEinschraenkungenEnabled() {
		return mobilEinschraenkungenEnabled;
	}

	public boolean isPsaEnabled() {
		return psaEnabled;
	}

	public boolean isPreferencesEnabled() {
		return preferencesEnabled;
	}

	public boolean isRegionswahlEnabled() {
		return regionswahlEnabled;
	}

	public boolean isStmEnabled() {
		return stmEnabled;
	}

	public boolean isTicketsHintShown() {
		return ticketsHintShown;
	}

	public boolean isTopsellerShown() {
		return topsellerShown;
	}
}
