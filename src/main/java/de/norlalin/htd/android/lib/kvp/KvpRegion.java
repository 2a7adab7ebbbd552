/*
 * Answers region questions by comparing ids with the Verbund id from VerbundHolder, with two fixed
 * id lists, or with the ACTIVE_KVP preference, which reads as 0 when unset. isSecondaryKvp casts
 * its long argument to int before the lookup, so values outside int range wrap first.
 */
package de.norlalin.htd.android.lib.kvp;

import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.Arrays;
import java.util.Collection;

public final class KvpRegion {

    public static final Collection<Integer> knownKvpIds = Arrays.asList(38, 39, 40, 41, 42, 43, 44, 46, 47,
            48, 49, 50, 51, 54, 55, 57, 58, 59, 60, 61, 155, 156, 6015, 6222, 6378);

    public static final Collection<Integer> secondaryKvpIds = Arrays.asList(38, 6503);

    public static boolean isKvpId(long no) {
        return VerbundHolder.getVerbundId() == no;
    }

    public static boolean isKnownKvp(int kvpId) {
        return knownKvpIds.contains(kvpId);
    }

    /**
     * True when the stored active KVP equals the current Verbund id; with no preference stored,
     * the comparison is against 0.
     */
    public static boolean isActiveKvpWestfalen() {
        return isKvpId(getActiveKvp());
    }

    public static boolean isKvp44() {
        return isKvpId(44L);
    }

    public static boolean isActiveKnownKvp() {
        return isKnownKvp(getActiveKvp());
    }

    public static boolean isKvp54() {
        return isKvpId(54L);
    }

    public static boolean isSecondaryKvp(long kvpId) {
        return secondaryKvpIds.contains((int) kvpId);
    }

    public static int getActiveKvp() {
        return AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0);
    }

    // Picks the eezy tariff name by the current Verbund id
    public static String getEezyTariffName() {
        // The checks run in order, so 6079 is matched before the vrr group; any id not listed here
        // falls through to eezy.nrw.
        if (isKvpId(6079L)) {
            return "eezy.westfalen";
        } else if ((isKvpId(57L) || isKvpId(6015L) || isKvpId(50L)) || (isKvpId(40L))) {
            return "eezy.vrr";
        } else {
            return "eezy.nrw";
        }
    }
}
