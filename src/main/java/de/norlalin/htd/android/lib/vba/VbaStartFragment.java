/*
 * Point search screen for the journey start: it resolves input under the start title against a
 * copy of the current start point, then hands over to the fragment AuskunftManager creates for 10.
 */
package de.norlalin.htd.android.lib.vba;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.PointSearchFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;

public class VbaStartFragment extends PointSearchFragment {

    @Override
    public Fragment createResultFragment() {
        // The result fragment receives this fragment's own arguments unchanged.
        return AuskunftManager
                .createFragmentWithArgs(10, getArguments());
    }

    @Override
    public LocationResolution createResolver() {
        return LocationResolution
                .resolveAt(getString(R.string.title_Start),
                        1,
                        AuskunftManager.getStartPointCopy());
    }

    @Override
    public String getScreenName() {
        return "VBAStart"; //$NON-NLS-1$
    }
}
