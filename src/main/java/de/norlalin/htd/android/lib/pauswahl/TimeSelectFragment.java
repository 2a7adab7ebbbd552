package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.FilteredSelectFragment;

/**
 * Fragment used to provide a selection of the time for a ticket - specific cases.
 */
public class TimeSelectFragment extends FilteredSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * Default constructor.
     */
    public TimeSelectFragment() {
        // Time selection passes 2. The other subclasses pass 0 for Pv, 3 for user and 5 for
        // quality.
        super(2);
    }

    @Override
    public String getScreenName() {
        return "SelectTime";
    }
}
