/*
 * Receives the key and value of the popup item that was tapped.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

public interface PopupItemListener {
    void onItemSelected(String key, String value);
}
