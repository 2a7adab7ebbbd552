/*
 * Turns a map into popup items, one item per entry.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PopupItems {

    public static List<PopupItem> fromMap(Map<String, String> items) {
        List<PopupItem> itemList = new ArrayList<>();

        // The list follows the map's key iteration order, so that order is fixed only for an
        // ordered map such as LinkedHashMap.
        for (String key : items.keySet()) {
            itemList.add(new PopupItem(key, items.get(key)));
        }

        return itemList;
    }

}
