package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.FilteredSelectFragment;

/**
 * Fragment used to provide a selection of the quality of a ticket.
 */
public class QualSelectFragment extends FilteredSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * Default constructor.
     */
    public QualSelectFragment() {
        // Each FilteredSelectFragment subclass passes its own number: 0 Pv, 2 time, 3 user, 5
        // quality.
        super(5);
    }

    @Override
    public String getScreenName() {
        return "SelectQual";
    }
}
