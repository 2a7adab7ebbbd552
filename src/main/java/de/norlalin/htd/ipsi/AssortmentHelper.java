/*
 * Builds the ipsAssortmentId XML element from the app config when the active tariff catalog is
 * flagged external, and returns an empty string otherwise.
 */
package de.norlalin.htd.ipsi;

import android.content.Context;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;

public class AssortmentHelper {
    public static String getAssortmentXml(Context context){
        String assortmentXml = "";
        // When enabled, the result is the id wrapped in ipsAssortmentId tags; otherwise it stays
        // empty.
        if (isAssortmentEnabled(context)){
            AppConfig.getInstance(context);
            assortmentXml = "<ipsAssortmentId>" + AppConfig.getIpsAssortmentId() + "</ipsAssortmentId>";
        }

        return assortmentXml;
    }

    public static boolean isAssortmentEnabled(Context context){
        int activeKvpId = AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0);
		Catalog catalog = HandyTicketDatabase.getInstance(context).getTarif(activeKvpId);
		// Only the exact string "true" enables it. A missing catalog, a null flag or any other
		// value, such as "TRUE", gives false.
		return catalog != null && catalog.getExternalFlag() != null && catalog.getExternalFlag().equals("true");
    }
}
