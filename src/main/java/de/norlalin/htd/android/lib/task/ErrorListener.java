/*
 * Declares one callback that receives an error string.
 */
package de.norlalin.htd.android.lib.task;

public interface ErrorListener {
    void onError(String error);
}
