/*
 * Start-point search screen, parallel to the destination screen. After a point is chosen,
 * createResultFragment restores the ticket selection from the arguments when present. It then sets
 * AuskunftManager's start point to the first found start point, writes it as the selection's
 * from-point, and returns the next ParamSelector step. onStop resets AuskunftManager.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;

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

public class StartFragment extends PointSearchFragment {

    @Override
	public LocationResolution createResolver() {
		// The title uses the start label, and the type argument 1 matches the destination screen.
		return LocationResolution.resolveWithType(getContext(), getString(R.string.title_Start), 1);
	}

    @Override
    public Fragment createResultFragment() {
        Bundle args = getArguments();

        if (args != null) {
            TicketArguments lTicketArgs = TicketArguments.fromBundle(args);
            if (!StringUtils.isBlank(lTicketArgs.getCurrTicket())) {
                ConnectorRouter.getSelection().loadFromData(lTicketArgs);
            }
        }

        List<Point> lList = AuskunftManager.getStartPoints();
        // If no start points were found, the start point AuskunftManager already holds is used for
        // the from-point.
        if (lList.size() > 0) {
        	Point lNewPM = lList.get(0);
            AuskunftManager.setStartPoint(lNewPM);
        }

        ConnectorRouter.getSelection().setFromPoint(AuskunftManager.getStartPointCopy());

        return ParamSelector.createStep(args, this);
	}

    @Override
    public void onStop() {
        super.onStop();
        // Resetting here clears AuskunftManager whenever this screen stops, including after a
        // point has been chosen and the next step shown.
        AuskunftManager.reset();
    }
    
	@Override
	public String getScreenName() {
		return "InputStart"; //$NON-NLS-1$
	}

}
