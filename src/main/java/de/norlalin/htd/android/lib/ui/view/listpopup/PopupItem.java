/*
 * Immutable key and value pair for one popup row; the value is displayed, and both are passed back
 * when the row is selected.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

public final class PopupItem {

    public final String key;
    public final String value;

    /**
     * The key is left empty.
     */
    public PopupItem(String value) {
        this("", value);
    }

    public PopupItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

}
