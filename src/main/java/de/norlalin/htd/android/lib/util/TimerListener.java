package de.norlalin.htd.android.lib.util;

/**
 * Told by SntpSyncTask whether the device clock may be trusted.
 */
public interface TimerListener {

    void setTimeValid(boolean timeValid);
}
