/*
 * Static holder for the active Verbund id, loaded lazily from AppPrefs, and a Verbund code that
 * only its setter changes. The Kvp accessors read and write the same id.
 */
package de.norlalin.htd.android.lib.util;

/**
 * Holds the Verbund id and the Verbund code as integer.
 */
public final class VerbundHolder {

    public static Integer verbundId;
    /**
     * Stays 0 until setVerbundCode is called.
     */
    public static int verbundCode;

    public static int getVerbundId() {
        // The id is read from AppPrefs only while the field is null; calling setVerbundId(null)
        // makes the next get reload it.
        if (verbundId == null) {
            verbundId = AppPrefs.getActiveKvp();
        }
        return verbundId;
    }

    public static int getVerbundCode() {
        return verbundCode;
    }

    public static void setVerbundCode(Integer code) {
        verbundCode = code;
    }

    public static int getActiveKvp() {
        return getVerbundId();
    }

    public static void setActiveKvp(int kvp) {
        setVerbundId(kvp);
    }

    public static void setVerbundId(Integer verbundId) {
        VerbundHolder.verbundId = verbundId;
    }
}
