/*
 * Callback with one action method that takes and returns nothing.
 */
package de.norlalin.htd.android.lib.util;

public interface ActionCallback {

    void onAction();

}
