/*
 * Base for list steps of the ticket selection that show only those configured items of one
 * selection type whose filter bit is set in the current ticket's mask for that type. loadData
 * builds items from the tariff configuration and the shared selection held by ConnectorRouter.
 * onResume restores that selection from the fragment arguments, reloads the items, binds the list
 * and sets the header. A tap writes the item's category into the shared ticket, asks
 * ParamSelector.createStep for the next step with this fragment's arguments, then opens that step.
 * ParamSelector also calls loadData before the fragment is shown, and skips the step when exactly
 * one item survives the filter.
 */
package de.norlalin.htd.android.lib.pauswahl.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.pauswahl.adapter.MenuAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.util.Iterator;
import java.util.List;

public abstract class FilteredSelectFragment extends BaseFragment implements
        SelectionStep, AdapterView.OnItemClickListener {

    /**
     * Assigned in onCreateView; setupAdapter dereferences it, so it only works once the view
     * exists.
     */
    public ListView listView = null;

    /**
     * Index into the ticket's bits array; loadData uses it to pick both the configuration items
     * and the mask.
     */
    public int selectionType;
    /**
     * Filtered items; list positions map one-to-one onto this list because setupAdapter builds the
     * adapter from it.
     */
    public List<TicketProperties> items = null;

    /**
     * Read from the hosting activity's intent in onCreate; it stays null when that extra is
     * absent.
     */
    public ExternalConnector connector;

    public void setupAdapter() {
        MenuAdapter<TicketProperties> adapter = new MenuAdapter<TicketProperties>(getActivity(), items,
                R.layout.menu_row);
        listView.setAdapter(adapter);
    }

    @Override
    public void loadData(Context context) {
        AppConfig config = ConnectorRouter.getTariffManager(context);
        Ticket2 ticket = ConnectorRouter.getSelection();
        // Entries are removed from the clone, not from the list that getItemsByType returned.
        items = (List<TicketProperties>) config.getItemsByType(this.selectionType).clone();
        long mask = ticket.bits[this.selectionType];
        // nur Einträge behalten, deren Bit in der Maske des Schrittes gesetzt ist
        Iterator<TicketProperties> iterator = items.iterator();
        while (iterator.hasNext()) {
            // Example: mask 0b1010 keeps an item with filter bit 1 (2 & 10 = 2) and drops an item
            // with filter bit 2 (4 & 10 = 0).
            if (((1L << iterator.next().getFilterBit()) & mask) <= 0L) {
                iterator.remove();
            }
        }
    }

    public FilteredSelectFragment(int selectionType) {
        this.selectionType = selectionType;
    }

    public int getSelectionType() {
        return selectionType;
    }

    /**
     * Non-null only when exactly one item remains; ParamSelector.resolveStep then stores that
     * item's category and skips the step without showing it.
     */
    public TicketProperties getSelectedItem() {
        if (items != null) {
            if (items.size() == 1) {
                return items.get(0);
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.info("SelectFragmentBase", "onActivityCreated()");
        loadData(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getActivity() != null
                && getActivity().getIntent() != null
                && getActivity().getIntent().hasExtra(
                "EXTERNAL_CONNECTOR")) {
            connector = (ExternalConnector) getActivity().getIntent()
                    .getSerializableExtra("EXTERNAL_CONNECTOR");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View frmView = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) frmView.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return frmView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.info("SelectFragmentBase", "onDestroy()");
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        LogHelper.info("SelectFragmentBase", "onDestroyView()");
    }

    @Override
    public void onDetach() {

        super.onDetach();
        LogHelper.info("SelectFragmentBase", "onDetach()");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly, and a tap never clears the back stack.
        selectItem(items.get(position), false);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.info("SelectFragmentBase", "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.verbose("SelectFragmentBase", "onResume");
        // Auswahl aus den Argumenten wiederherstellen
        Bundle b = getArguments();
        TicketArguments args = TicketArguments.fromBundle(b);
        // A blank serialized ticket leaves the shared selection as it is.
        if (!StringUtils.isBlank(args.getCurrTicket())) {
            ConnectorRouter.getSelection().loadFromData(args);
        }

        // The valid-from date is pushed to ConnectorRouter only when the arguments ask for it.
        if (args.getNeedVfd()) {
            ConnectorRouter.setValidFrom(args.getValidFromDate());
        }
        // Reloading after the restore makes the filter use the masks of the restored selection;
        // the list is then rebound to the new items.
        loadData(getActivity());
        setupAdapter();

        // The title depends on the lowest set bit of step 0's mask and on this step's type.
        setHeaderTitle(
                AppConfig.getInstance(getActivity()).getParamTitle(AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[0]),
                        this.selectionType));
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.info("SelectFragmentBase", "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.info("SelectFragmentBase", "onStop()");
    }

    public void selectItem(TicketProperties pItem, boolean clearBackstack) {
        Ticket2 ticket = ConnectorRouter.getSelection();
        // Stores the tapped item's category under this step's type before the next step is
        // resolved, so resolveStep works on the updated selection.
        ticket.setBitIndex(selectionType, pItem.getCategory());
        // setBitIndex writes the bits only; hasValue(3) sets the chosen passenger's count to 1.
        ticket.hasValue(selectionType);
        // Only a type 1 step copies a tariff and product name, and only when both strings are
        // valid; with both set, resolveStep later offers PointSelectFragment for steps 7 and 8
        // instead of the external zone fragments.
        if (selectionType == 1 && StringUtils.isValid(pItem.getRule()) && StringUtils.isValid(pItem.getExtra())) {
            ticket.setTariff(pItem.getRule());
            ticket.setProductName(pItem.getExtra());
        }
        // Passing this fragment's own arguments hands on its remaining step queue and its
        // serialized ticket.
        proceedWithArguments(this.getArguments(), clearBackstack);

    }

    public void proceedWithArguments(Bundle args, boolean clearBackstack) {
        //hier wird abhängig von den übergebenen Parametern der nächste Schritt zusammengestellt
        BaseFragment bf = ParamSelector.createStep(args, this);
        openFragment(bf, clearBackstack);
    }

}
