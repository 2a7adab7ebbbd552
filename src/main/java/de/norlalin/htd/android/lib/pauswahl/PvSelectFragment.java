package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.widget.AdapterView;

import com.google.android.gms.common.util.ArrayUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.pauswahl.base.FilteredSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used to provide a selection of the Pv; with an external connector the Pv may be selected automatically.
 */
public class PvSelectFragment extends FilteredSelectFragment implements AdapterView.OnItemClickListener {

    /**
     * Default constructor.
     */
    public PvSelectFragment() {
        // The 0 matches the parameter slot that selectItem fills with the Pv name through
        // setParam(0, ...) when the start function is 12.
        super(0);
    }

    @Override
    public void setupAdapter() {
        // If external connector defines specific Pv.
        if (connector != null && connector.getPv() != null) {
            // A matching Pv is selected directly and returns before super.setupAdapter, so no list
            // is built. With no items or no exact, case-sensitive name match, the normal list is
            // shown.
            if (items != null && !items.isEmpty()) {
                // Loop in all items, until found one that matches the Pv from connector.
                for (TicketProperties props : items) {
                    if (props.getName().equals(connector.getPv())) {
                        // Auto select item.
                        selectItem(props, true);
                        return;
                    }
                }
            }
        }
        super.setupAdapter();
    }

    @Override
    public void selectItem(TicketProperties props, boolean addToBackStack) {
        // Only start function 12 builds its own step sequence here. Any other case goes to super
        // with the given addToBackStack.
        if (connector != null && connector.getStartFunction() == ExternalConnector.FUNKTION_FROM_EXTERNAL_CONNECTION) {
            Ticket2 ticket2 = ConnectorRouter.getSelection();
            // Copies all Pv bits into the ticket. ticket2.bits must be at least
            // props.getValues().length long, or arraycopy throws.
            System.arraycopy(props.getValues(), 0, ticket2.bits, 0, props.getValues().length);
            // Fill the param types of the following steps.
            List<Integer> nextPageTypes = new ArrayList<>();
            // The list order is the order of the following parameter steps. Type 6 is added only
            // for names containing "VRR", between 3 and 5.
            nextPageTypes.add(2);
            nextPageTypes.add(1);
            nextPageTypes.add(7);
            nextPageTypes.add(9);
            nextPageTypes.add(3);
            if (props.getName().contains("VRR")) {
                nextPageTypes.add(6);
            }
            nextPageTypes.add(5);
            nextPageTypes.add(4);
            ticket2.setTypes(ArrayUtils.toPrimitiveArray(nextPageTypes));
            ConnectorRouter.setSelection(ticket2);
            Bundle args = new Bundle();
            // The steps are read back from ticket2 after setTypes, so the arguments match what the
            // selection stores.
            args.putIntArray("nextParams", ticket2.getTypes());
            ticket2.setParam(0, props.getName());
            args.putString("currTicket", ticket2.serialize());
            // Continue with the next param step.
            proceedWithArguments(args, addToBackStack);
        } else
            super.selectItem(props, addToBackStack);
    }

    @Override
    public void onResume() {
        // For start function 12, every resume replaces the selection with a new Ticket2, so
        // earlier choices are dropped. This runs before super.onResume.
        if (connector != null && connector.getStartFunction() == ExternalConnector.FUNKTION_FROM_EXTERNAL_CONNECTION)
            ConnectorRouter.setSelection(new Ticket2());
        super.onResume();
        setHeaderTitle(getString(R.string.select_pv_title));
    }

    @Override
    public void proceedWithArguments(Bundle args, boolean addToBackStack) {
        // Open the next param selection step with the given arguments.
        openFragment(ParamSelector.createStep(args, this), addToBackStack);
    }

    @Override
    public String getScreenName() {
        return "SelectPv";
    }

}
