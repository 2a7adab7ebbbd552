/*
 * Picks the area step automatically when the connector supplies an area and a list item matches
 * it. Otherwise the base class builds the filtered list so the user can choose. The first matching
 * item wins, and the method returns right after selecting it.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.FilteredSelectFragment;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;

/**
 * Selects the <b>area</b>, automatically when the external connector specifies one.
 */
public class AreaSelectionFragment extends FilteredSelectFragment implements AdapterView.OnItemClickListener {

    public AreaSelectionFragment() {
        super(1);
    }

    @Override
    public void setupAdapter() {
        if (connector != null && StringUtils.isValid(connector.getArea()) &&
                items != null && !items.isEmpty()) {
            String area = connector.getArea();

            // Example: area "3" matches only a title that becomes exactly "3" once spaces are
            // removed. Area "3A" matches "3A Nord", compared as "3ANord", unless that title
            // contains "(".
            boolean isPartial = area.length() > 1;  // a single character must match exactly
            for (TicketProperties item : items) {
                String title = item.getTitle().replace(" ", "");
                if (isPartial == false) {
                    if (title.equals(area)) {
                        selectItem(item, true);
                        return;
                    }
                }
                else {
                    if (title.startsWith(area) && title.contains("(") == false) {
                        selectItem(item, true);
                        return;
                    }
                }
            }
        }
        // Reached when no area was supplied, the item list is null or empty, or nothing matched,
        // so the list is built for manual choice.
        super.setupAdapter();
    }


    @Override
    public String getScreenName() {
        return "SelectArea";
    }

}
