/*
 * Declares a single no-argument refresh callback.
 */
package de.norlalin.htd.android.lib.system;

public interface Refreshable {

    void refresh();

}
