/*
 * Loads price levels, as a list of routes, for the current ticket selection from a server process
 * and shows them, then moves the selection on to the next parameter step. onActivityCreated reads
 * the active tariff id, builds the request from the shared selection held by ConnectorRouter and
 * starts the download. onResult turns the routes kept by AuskunftManager into list rows. A tap
 * applies the chosen route to the shared selection; if that needs another tariff, TariffSwitcher
 * loads it first and onAction finishes the step.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionParams;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.HashMap;

public class PriceLevelFragment extends BaseFragment implements AdapterView.OnItemClickListener, DownloadCallback, ActionCallback {

    public ListView listView = null;
    /**
     * Read from the ACTIVE_KVP preference in onActivityCreated, -1 when unset. It is sent as the
     * request rank and used for the tariff download.
     */
    public int activeKvp;
    /**
     * Set for each request and cleared again by hideProgress.
     */
    public Dialog progressDialog4;

    /**
     * Each row maps "title" and "icon", the keys the SimpleAdapter in populateRouteList binds to
     * the row views. Row order follows AuskunftManager.getRoutes(), which onItemClick relies on.
     */
    public ArrayList<HashMap<String, Object>> routeItems = new ArrayList<HashMap<String, Object>>();

    /**
     * -1 means not yet read. The first buildRequestParams call stores zoneS.getNeedsFromTo(), and
     * later calls reuse it.
     */
    public int cachedZoneId = -1;
    /**
     * Starts true. Once a request is built while step 1 is unfilled it turns false, and this class
     * never sets it back.
     */
    public boolean pendingAutoSelect = true;
    /**
     * Holds the tapped route while a tariff download runs, so onAction can apply it afterwards.
     */
    public Route selectedRoute;

    /**
     * The selection is parsed from the fragment arguments before anything reads it, so every value
     * below comes from the ticket passed to this screen, not from an older shared state.
     */
    public final SelectionParams buildRequestParams() {
        TicketProperties zone0 = AppConfig.getInstance(getActivity())
                .getItem(0, 0);
        TicketArguments ticketPropertiesBundle = TicketArguments.fromBundle(getArguments());
        ConnectorRouter.getSelection().parseFrom(ticketPropertiesBundle.getCurrTicket());
        Ticket2 currTicket = ConnectorRouter.getSelection();
        // Item from parameter group 1, at the index AppPrefs.lowestSetBitIndex derives from the
        // ticket's step-1 bits.
        TicketProperties zoneS = AppConfig.getInstance(getActivity())
                .getItem(1, AppPrefs.lowestSetBitIndex(currTicket.bits[1]));

        // The groupCount of config item (0, 0) is what goes into the request as the count.
        int agencyId = zone0.groupCount;

        SelectionParams p = new SelectionParams();
        p.setRank(activeKvp);
        p.setCount(agencyId);

        if (cachedZoneId == -1) {
            cachedZoneId = zoneS.getNeedsFromTo();
        }

        p.setPageCount(cachedZoneId);
        p.onPageChanged(4);

        p.onPageScrolled(4);
        // Origin name and id come from text slots 7 and 8. Destination and destination id both
        // take toHst.
        p.setOrigin(currTicket.texts[7]);
        p.setDestination(currTicket.toHst);

        p.setOriginId(currTicket.texts[8]);
        p.setDestinationId(currTicket.toHst);

        p.onPageSelected(2);

        // The step index is the derived bit index plus one, so index 0 is sent as 1. With step 1
        // unfilled or auto-select already off, -1 is sent and auto-select stays off for later
        // builds.
        if (currTicket.filled[1] && pendingAutoSelect) {
            int instanceStep1 = AppPrefs.lowestSetBitIndex(currTicket.bits[1]);
            p.setStepIndex(instanceStep1 + 1);
        }
        else {
            pendingAutoSelect = false;
            p.setStepIndex(-1);
        }
        return p;
    }

    public final void requestPriceLevel(SelectionParams p) {
        // The process name given here comes back in onResult, which compares against it to
        // recognise this response.
        DownloadTask task = new DownloadTask(this, "generic.PreisstufenAuskunftProzess");
        progressDialog4 = ProgressDialogs.createWorkingDialog(getContext());

        task.execute(AuskunftManager.buildRequestString(p), null, null);
    }

    /**
     * Does nothing when ctx is null; otherwise it needs listView from onCreateView. It rebinds the
     * current routeItems, which may still be empty before the first result. The header title is
     * derived from the step-0 bits of the shared selection.
     */
    public final void populateRouteList(Context ctx) {

        if(ctx != null) {
            SimpleAdapter adapter = new SimpleAdapter(ctx, routeItems,
                    R.layout.menu_row_2_lines,
                    new String[]{"title", "icon"},
                    new int[]{R.id.txt_title, R.id.img_user});
            listView.setAdapter(adapter);
            AppConfig appConfig = AppConfig.getInstance(ctx);

            Ticket2 selectedItem = ConnectorRouter.getSelection();
            int instanceStep2 = AppPrefs.lowestSetBitIndex(selectedItem.bits[0]);
            setHeaderTitle(appConfig.getParamTitle(instanceStep2, 1));
        }
    }

    public PriceLevelFragment() {
        // Required empty public constructor
    }

    @Override
    public void hideProgress() {
        if (progressDialog4 != null) {
            progressDialog4.dismiss();
            // Cleared after dismissing, so a second call does nothing.
            progressDialog4 = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be read before buildRequestParams, which puts it into the request as the rank.
        activeKvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);

        SelectionParams p = buildRequestParams();
        requestPriceLevel(p);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogHelper.info("SelectErmitteln", "onCreateView()");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tap position is used directly as the route index, which works because the rows were
        // built in route order and this list adds no header views.
        LogHelper.error("SelectErmitteln", AuskunftManager.getRoutes().get(position).getTitle());

        Route currRoute = AuskunftManager.getRoutes().get(position);

        // This will apply tag route content to the next screen parameters
        boolean selectedTariffIsValidAlready = ConnectorRouter.getSelection().applyParameter(currRoute.getProdParams(), currRoute.getPv(), currRoute.getVias(), 2);
        // A false result means the route needs a tariff that is not loaded yet. The route is kept,
        // and the tariff download calls back into onAction with this fragment as callback.
        if (!selectedTariffIsValidAlready) {
            // Now we know the tarif we need to have
            selectedRoute = currRoute;

            TariffSwitcher tariffSwitcher = new TariffSwitcher(getActivity(), this);
            tariffSwitcher.downloadTariff(activeKvp, currRoute.getPv());
        }
        else {
            // The tariff already fits, so the next parameter step opens at once without a
            // download.
            final Fragment fragment = ParamSelector.createStep(null, this);
            navigateTo(fragment);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.verbose("SelectErmitteln", "onResume");
        Bundle bundle = getArguments();
        if (bundle != null) {
            final TicketArguments data = TicketArguments.fromBundle(bundle);
            // The shared selection is reloaded from the arguments only when they carry a non-blank
            // ticket, then the list is rebound.
            if (!StringUtils.isBlank(data.getCurrTicket())) {
                ConnectorRouter.getSelection().loadFromData(data);
            }
        }

        populateRouteList(getContext());
    }

    @Override
    public String getScreenName() {
        return "SelectErmitteln";
    }

    @Override
    public void onAction() {
        // Repeats the route application from onItemClick now that the tariff download has
        // finished, then opens the next step. It relies on selectedRoute having been set by that
        // tap.
        ConnectorRouter.getSelection().applyParameter(selectedRoute.getProdParams(), selectedRoute.getPv(), selectedRoute.getVias(), 2);
        final Fragment fragment = ParamSelector.createStep(null, this);
        navigateTo(fragment);
    }

    @Override
    public void onResult(String result) {
        // Only this screen's own process result is handled; any other name is ignored.
        if (result.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
            String errorCode = ProcessDataHandler.takeErrorText();
            // A non-blank error text shows a no-results dialog and leaves the list unchanged.
            if (StringUtils.isValid(errorCode)) {
                ErrorDialogModel errorDialogModel = new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage(result)
                        .setTitle(errorCode)
                        .setMessage(getString(R.string.err_keine_Ergebnisse))
                        .build();
                ErrorDialogs.showError(errorDialogModel);
                return;
            }

            LogHelper.error("SelectErmitteln", "PSA done!");

            // A fresh list replaces the old one, so repeated results do not add duplicate rows.
            routeItems = new ArrayList<HashMap<String, Object>>();
            for (Route route : AuskunftManager.getRoutes()) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("icon", R.drawable.ic_eintrag);
                item.put("title", route.getTitle());
                routeItems.add(item);
            }
            populateRouteList(getContext());
        }
    }
}
