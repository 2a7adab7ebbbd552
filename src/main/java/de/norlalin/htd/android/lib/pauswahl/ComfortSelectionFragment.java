/*
 * Picks the comfort step automatically when the connector supplies a comfort value, selecting the
 * first item whose title starts with it. With no value or no match, the base class builds the list
 * for manual choice.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.FilteredSelectFragment;
import de.norlalin.htd.android.lib.util.TicketProperties;

/**
 * Selects the <b>comfort</b>, automatically when the external connector specifies one.
 */
public class ComfortSelectionFragment extends FilteredSelectFragment implements AdapterView.OnItemClickListener {

    public ComfortSelectionFragment() {
        super(4);
    }

    @Override
    public void setupAdapter() {
        if (connector != null && connector.getComfort() != null) {
            String comf = connector.getComfort();
            for (TicketProperties item : items) {
                // This is a plain prefix test on the raw title: unlike the area step, spaces are
                // kept and a single character is not forced to match exactly.
                if (item.getTitle().startsWith(comf)) {
                    selectItem(item, true);
                    return;
                }
            }
        }
        super.setupAdapter();
    }

    @Override
    public String getScreenName() {
        return "SelectComf";
    }


}
