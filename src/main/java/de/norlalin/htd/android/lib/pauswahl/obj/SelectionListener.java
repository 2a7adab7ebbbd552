/*
 * Holds empty callbacks for a selection change, failure or clear, keyed by process ID.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

public final class SelectionListener {

    public void onSelectionChanged(String strProcessID) {
    }

    public void onSelectionFailed(String strProcessID) {
    }

    public void onSelectionCleared(String strProcessID) {
    }

}
