/*
 * Destination-point search screen. createResultFragment runs when a destination has been chosen.
 * It first restores the ticket selection from the fragment arguments when they carry a serialized
 * ticket. It then makes the first entry of AuskunftManager's destination list the destination,
 * writes it as the selection's to-point, and returns the next step built by ParamSelector.
 * onCreateView calls removeCurrentPoint after the base view has been built.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.PointSearchFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.List;

public class DestinationFragment extends PointSearchFragment {

	@Override
	public LocationResolution createResolver() {
		// The title uses the destination label, and the type argument 1 is the same one the
		// start-point screen passes.
		return LocationResolution.resolveWithType(getContext(), getString(R.string.title_Ziel), 1);
	}

    @Override
    public Fragment createResultFragment() {
        Bundle args = getArguments();

        if (args != null) {
            TicketArguments lTicketArgs = TicketArguments.fromBundle(args);
            // A null or blank ticket string leaves the current selection untouched.
            if (!StringUtils.isBlank(lTicketArgs.getCurrTicket())) {
                ConnectorRouter.getSelection().loadFromData(lTicketArgs);
            }
        }

        List<Point> lList = AuskunftManager.getZielPoints();
        // With an empty list, no new point is set, and the to-point takes whatever destination
        // AuskunftManager already holds.
        if (lList.size() > 0) {
            AuskunftManager.setZielPoint(lList.get(0));
        }

        ConnectorRouter.getSelection().setToPoint(AuskunftManager.getZielPointCopy());

        return ParamSelector.createStep(args, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // Called only after the base class has built the view.
        removeCurrentPoint();
        return result;
    }
    
	@Override
	public String getScreenName() {
		return "InputZiel"; //$NON-NLS-1$
	}

}
