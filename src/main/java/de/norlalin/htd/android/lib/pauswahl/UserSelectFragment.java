package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.FilteredSelectFragment;

/**
 * Fragment used to provide a selection of the user of a ticket.
 */
public class UserSelectFragment extends FilteredSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * Default constructor.
     */
    public UserSelectFragment() {
        // User selection passes 3. The other subclasses pass 0 for Pv, 2 for time and 5 for
        // quality.
        super(3);
    }

    @Override
    public String getScreenName() {
        return "SelectUser";
    }
}
