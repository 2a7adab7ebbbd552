/*
 * Lets the user pick a start zone through the inherited point search and, once that search asks
 * for its result screen, prepares the shared ticket selection before handing over to the parameter
 * selection step. The ticket arguments, the start point list and the selection held by
 * ConnectorRouter are all shared state that this screen writes before the next step reads it.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.PointSearchFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.List;

public class InputZoneFragment extends PointSearchFragment {

    @Override
    public Fragment createResultFragment() {
        Bundle args = getArguments();

        if (args != null) {
            TicketArguments ticketArgs = TicketArguments.fromBundle(args);
            // Only a non-blank current ticket is loaded into the shared selection, so a fresh
            // purchase keeps whatever selection is already there.
            if (!StringUtils.isBlank(ticketArgs.getCurrTicket()))
                ConnectorRouter.getSelection().loadFromData(ticketArgs);
        }

        List<Point> points = AuskunftManager.getStartPoints();

        //Set first point as default
        if (points.size() > 0)
            AuskunftManager.setStartPoint(points.get(0));

        // If the start point list is empty, no default is set, and the via point takes whichever
        // start point is already current.
        ConnectorRouter.getSelection().setViaPoint(AuskunftManager.getStartPointCopy());

        return ParamSelector.createStep(args, this);
    }

    @Override
    public LocationResolution createResolver() {
        return LocationResolution.resolveWithType(
                getContext(),
                getString(R.string.title_Start),
                1);
    }

    @Override
    public String getScreenName() {
        return "InputZone";
    }
}
