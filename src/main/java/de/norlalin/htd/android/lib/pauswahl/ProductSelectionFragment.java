/*
 * Shows the list of ticket products that can be bought and starts the parameter selection for the
 * product the user taps. On resume it compares cached tariff and app config versions and either
 * rebuilds the list at once or first switches tariff, with onAction rebuilding it afterwards.
 * setupList fills items from the tariff config, the bundle arguments and the flex ticket
 * subscription state, then adds header rows above them. Taps go through onItemClick, which removes
 * the header offset and sends YoungTicketPLUS through an entitlement status request. Every network
 * reply returns through onResult and is dispatched by process name. selectItem writes the
 * selection shared through ConnectorRouter and moves on with serialized TicketArguments, while
 * logBackPressed puts back the copy kept in selection.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.cibo.CheckInManager;
import de.norlalin.htd.android.lib.client.dao.Notice;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.pauswahl.adapter.MenuAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.ResultHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ProductSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener, DownloadCallback, ActionCallback {

    /**
     * Is null until onCreateView inflates the layout, so setupList must not run before the view
     * exists.
     */
    public ListView listView;
    /**
     * Rows in list order without header rows: a list position minus getHeaderViewsCount gives the
     * index here. loadTicketItems replaces the whole list on each call.
     */
    public List<Screen2ListItem> items;

    /**
     * Read from the manifest config in onCreate and checked by addTopsellerEntry.
     */
    public boolean topsellerEnabled;

    /**
     * Set when a topseller row was put at index 0 of items, which is what makes selectItem treat
     * index 0 as a location request.
     */
    public boolean hasTopseller;
    /**
     * Set once the organisation features were loaded, so setupList asks for them only once.
     */
    private boolean useDemoLogic = false;
    /**
     * Topseller entries from the tariff config, later filtered against the GIS reply in onResult.
     */
    public List<Screen2Entry> topsellers;

    /**
     * Copy of the ticket built from the incoming arguments, restored into ConnectorRouter when the
     * user goes back; it stays null if no current ticket was passed.
     */
    public Ticket2 selection;

    public ProductSelectionFragment() {
        listView = null;

        items = new Vector<Screen2ListItem>();

        topsellers = null;

        topsellerEnabled = false;

        hasTopseller = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ManifestConfig config = ManifestConfig.getInstance(getContext());

        topsellerEnabled = config.isTopsellerShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);

        listView = view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rows tagged 16 or 11 ignore taps; every row reaching this line needs a tag, because
        // getTag() is dereferenced.
        if(view.getTag().equals( 16) || view.getTag().equals( 11))
            return;

        LogHelper.info("ProduktAuswahl", "position: " + i);

        // Example: with two header rows, a tap at position 3 maps to items[1].
        if (listView.getHeaderViewsCount() > 0)
            i -= listView.getHeaderViewsCount();

        Screen2ListItem item = items.get(i);

        // YoungTicketPLUS is matched by exact title and first needs the entitlement status;
        // handleStatus decides from the reply whether the item is then selected.
        if (item.getTitle().equals("YoungTicketPLUS")) {
            if (isLoggedIn()) {
                String kvp = buildKvpTicketXml();
                String pin = CredentialStore.getStoredPin();
                RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                        .setSession(this)
                        .setProcessName("web.GetEntitlementStatusProcess")
                        .setPayload(kvp)
                        .setClientId(pin)
                        .build());
            } else {
                InfoDialogs.showMustBeLoggedIn(getContext());
            }
            // Returning here leaves selection to the reply, so the product is never opened before
            // its entitlement is known.
            return;
        }

        selectItem(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The system listener is reset while the screen is paused and is given this fragment again
        // in onResume.
        SystemListener listener = getSystemListener();
        if (listener != null)
            listener.reset();
    }

    @Override
    public void onResume() {
        super.onResume();

        SystemListener listener = getSystemListener();
        if (listener != null) {
            listener.handleResult(this);
        }

        setHeaderTitle(getString(R.string.menu_TicketErwerb));

        // The array holds major then minor: [5,5] and [6,0] take the version check below, while
        // [5,4] goes straight to setupList.
        int[] version = AppPrefs.getTarifStructureVersion(getActivity());
        //Locally cached tariff structure version is newer than 5.4
        if (version[0] > 5 || (version[0] == 5 && version[1] > 4)) {

            SharedPreferences prefs = AppPrefs.getPreferences();

            String oldAppConfigVersion = prefs.getString("ACTIVE_TM_VERSION", "");
            int oldKvpId = prefs.getInt("ACTIVE_KVP", -1);

            AppConfig mTConfig = AppConfig.getInstance(getActivity());
            // With no stored config version yet, the current one is only recorded and the list is
            // built without any tariff switch.
            if (oldAppConfigVersion.equals("")) {
                //just set new value
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ACTIVE_TM_VERSION", mTConfig.getVersion());
                editor.commit();
                setupList();
                return;
            }

            //Stored config version differs from the current one => switch the tariff again
            if (mTConfig.getVersion().compareTo(oldAppConfigVersion) != 0) {

                // Both versions are read as major.minor.revision, for example old "2.3.0" against
                // new "2.1.5": the majors are equal and 3 > 1, so favorites of the old tariff are
                // deleted and a message is stored. A version with fewer than three parts or a
                // non-number throws, so the migration is skipped, but the cache deletion and
                // switch below still run.
                try {
                    String versionParts[] = oldAppConfigVersion.split("\\.");
                    int oldMajor = Integer.parseInt(versionParts[0]);
                    int oldMinor = Integer.parseInt(versionParts[1]);
                    int oldRevision = Integer.parseInt(versionParts[2]);
                    versionParts = mTConfig.getVersion().split("\\.");
                    int newMajor = Integer.parseInt(versionParts[0]);
                    int newMinor = Integer.parseInt(versionParts[1]);
                    int newRevision = Integer.parseInt(versionParts[2]);
                    boolean needsMigration = oldMajor > newMajor;
                    if (!needsMigration) {
                        needsMigration = newMajor == oldMajor && oldMinor > newMinor;
                    }
                    if (needsMigration) {
                        //delete favorites
                        HandyTicketDatabase.getInstance(getActivity()).deleteFavoritesOfTarif(oldKvpId);
                        HandyTicketDatabase.getInstance(getActivity()).insertMessage(new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false));
                    }
                } catch (Exception ex) {
                    //ignoring
                }

                //delete tariff cache of old tariff
                HandyTicketDatabase.getInstance(getActivity()).deleteTarif(oldKvpId, false);

                // This fragment is passed as the ActionCallback, and onAction is where the list
                // gets rebuilt, since this branch does not call setupList itself.
                new TariffSwitcher(getActivity(), this).switchToOrg(oldKvpId);
            } else {
                setupList();
            }
        } else {
            setupList();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The subscription status is fetched only for a logged-in user arriving with
        // from_connection_search set; its reply rebuilds the list in onResult.
        if (isLoggedIn() && getArguments() != null && getArguments().getBoolean("from_connection_search", false)) {
            requestSubscriptionStatus();
        }
    }

    @Override
    public void onAction() {
        // Callback target used by TariffSwitcher in onResume.
        setupList();
    }

    @Override
    public void logBackPressed() {
        super.logBackPressed();
        // Puts back the selection copied in loadTicketItems, undoing the changes selectItem made
        // to the shared selection in place.
        ConnectorRouter.setSelection(selection);
        getFragmentManager().popBackStack();
    }

    /**
     * Rebuilds items, the adapter and the header rows, and may run several times: from onResume,
     * onAction, the subscription reply and the feature loading callback below.
     */
    public final void setupList() {
        //Load the organisation's payment features once, then rebuild the list
        if (!useDemoLogic && !LogPayManager.getInstance().isFeatureEnabled()) {
            // The feature load runs asynchronously, so the list is still built now with the
            // current state and built again when the callback sets the flag.
            LogPayManager.getInstance().loadOrganisationFeatures(getContext(), new ResultHandler<Boolean>() {
                @Override
                public void onResult(Boolean value) {
                    useDemoLogic = true;
                    // The callback can arrive after the fragment was detached, when getContext and
                    // getActivity would no longer be usable.
                    if (isAdded())
                        setupList();
                }
            });
        }

        loadTicketItems();

        MenuAdapter adapter = new MenuAdapter(getActivity(), items, R.layout.menu_row);
        listView.setAdapter(adapter);

        if (ProcessDataHandler.getOrganisationFeatures().isCiboEnabled() && CheckInManager.INSTANCE.isAvailable()) {
            // The mere presence of the hide_cibo key hides the header, whatever its value.
            if (getArguments() == null || !getArguments().containsKey("hide_cibo")) {
                addCiboHeader(listView);
            }
        }

        if (KvpRegion.isKvp44()) {
            if (ManifestConfig.getInstance(getContext()).isAboItemShown())
                addAboHeader(listView, false);
        }

        // The abo header with the flag set to true needs valid payment data, while the flex header
        // below only needs a configured payment manager; both are hidden by hide_flex_ticket.
        if (LogPayManager.getInstance().hasValidPaymentData() && (getArguments() == null || !getArguments().containsKey("hide_flex_ticket"))) {
            addAboHeader(listView, true);
        }

        if (LogPayManager.getInstance().isConfigured() && (getArguments() == null || !getArguments().containsKey("hide_flex_ticket"))) {
            addFlexHeader(listView);
        }

        String notice = AppPrefs.getTextBeforeBuy(getActivity());

        // The notice dialog opens on each run of this method when the text is not blank.
        if (!StringUtils.isBlank(notice))
            MessageDialogs.showNoticeDialog(getActivity(), notice);
    }

    /**
     * Position in items, not in the list view, so it can go straight to selectItem; gives -1 when
     * no item is titled exactly YoungTicketPLUS.
     */
    public final int indexOfYoungTicket() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTitle().equals("YoungTicketPLUS"))
                return i;
        }
        return -1;
    }

    @NonNull
    public final String buildKvpTicketXml() {
        AppPrefs.getPreferences();
        int kvpId = VerbundHolder.getVerbundId();
        return "<kvp>" + kvpId + "</kvp><ticketType>YoungTicketPLUS</ticketType>";
    }

    public final void requestSubscriptionStatus() {
        // The reply is handled in onResult, which calls setupList so flex items are filtered
        // against the new status.
        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("flexticket.GetFlexTicketSubscriptionStatusProcess")
                .setClientId(CredentialStore.getStoredPin())
                .build();

        RequestLauncher.launch(request);
    }

    /**
     * With a current ticket, the config items are filtered against that ticket's bits; without
     * one, it takes either all items or the ones picked by a 1-based index list from the
     * arguments.
     */
    public void loadTicketItems() {
        AppConfig config = ConnectorRouter.getTariffManager(getActivity());

        items = new Vector<Screen2ListItem>();

        // Sentinel for "no flex subscription", kept when no subscription status has been loaded.
        String activeProductId = "NO_PRODUCT";
        if (ProcessDataHandler.getFlexTicketSubscriptionStatus() != null) {
            activeProductId = ProcessDataHandler.getFlexTicketSubscriptionStatus().getActiveProductId();
        }

        // Goes first so that the topseller row, when present, is always at index 0.
        addTopsellerEntry(config, items);

        int[] list = null;
        // Empty defaults, so the filter branch below stays off when there are no arguments.
        TicketArguments ticketArgs = new TicketArguments.Builder().build();
        Bundle args = getArguments();
        String currTicket = null;
        if (args != null) {
            ticketArgs = TicketArguments.fromBundle(args);
            list = ticketArgs.getScreen2Items();
            currTicket = ticketArgs.getCurrTicket();
        }

        List<Screen2ListItem> screen2Items = config.getScreen2Items();

        if (currTicket != null) {
            Set<Long> filtersUsed = new HashSet<Long>();

            Ticket2 ticket = new Ticket2();
            ticket.loadFromData(ticketArgs);

            // Taken before selectItem can change the shared selection, which is why logBackPressed
            // can restore it.
            this.selection = ticket.copy();

            for (Screen2ListItem item : screen2Items) {
                // A match needs at least one common bit: ticket bits[1] of 6 and an item filter[1]
                // of 4 share 4, so they match. Regions where isActiveKnownKvp is true compare bit
                // group 1, the others group 2.
                boolean mondeoMatch = (ticket.bits[1] & item.getFilter()[1]) > 0;
                boolean modernMatch = (ticket.bits[2] & item.getFilter()[2]) > 0;

                boolean match;
                if (KvpRegion.isActiveKnownKvp())
                    match = mondeoMatch;
                else
                    match = modernMatch;

                // Flex items are hidden when payments are not configured or no product is active,
                // and an active product id containing 25 or 35 keeps only flex items whose title
                // contains the same number.
                if (item.getTitle().toLowerCase().contains("flex") && StringUtils.isValid(activeProductId)){
                    if (!LogPayManager.getInstance().isConfigured()) {
                        match = false;
                    }
                    else if (activeProductId.equals("NO_PRODUCT")) {
                        match = false;
                    }
                    else {
                        if (activeProductId.contains("25") && !item.getTitle().contains("25"))
                            match = false;
                        if (activeProductId.contains("35") && !item.getTitle().contains("35"))
                            match = false;
                    }
                }

                // Only the first matching item for each filter[2] value is added, so items sharing
                // that product filter show once.
                if (match && !filtersUsed.contains(item.getFilter()[2])) {
                    items.add(item);
                    filtersUsed.add(item.getFilter()[2]);
                }
            }
        } else {
            if (list == null) {
                items.addAll(screen2Items);
            }
            else {
                // Indices are 1-based: [1,3] adds screen2Items[0] and screen2Items[2]; an index of
                // 0 or past the end throws.
                for (int index : list) {
                    items.add(screen2Items.get(index - 1));
                }
            }
        }
    }

    public final void deleteEntitlement() {
        // The reply reaches onResult, which shows a success dialog when no error text is present.
        String kvpTicket = buildKvpTicketXml();
        String pin = CredentialStore.getStoredPin();
        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("web.DeleteEntitlementProcess")
                .setPayload(kvpTicket)
                .setClientId(pin)
                .build());
    }

    //Diese Methode erstellt einen AlertDialog. Dieser teilt mit, dass die GPS-Dienste deaktiviert sind und bietet eine Option,
    // direkt zu den Standort-Einstellungen zu navigieren, um GPS zu aktivieren.
    public final void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("GPS ist deaktiviert. Für die Bestimmung Ihres Standortes wird GPS benötigt. Wollen Sie es aktivieren?")
                .setCancelable(false)
                .setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() { //Positive Button Einstellugen kehrt zur Standortoptionen Einstellungen zurück
                    public void onClick(DialogInterface dialog, int id) {
                        //Diese Methode wird ausgeführt nachdem der User auf diese Option klickt.
                        //Navigiere zu den Einstellungen
                        Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(enableLocationIntent);
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Diese Methode wird ausgeführt nachdem der Benutzer auf diese Option klickt.
                        //Dialog brechen ab.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show(); //Der erstellte AlertDialog wird angezeigt
    }

    public final void requestLocation() {
        // The host activity must implement LocationRequester, because the cast is not checked; the
        // location arrives later through the callback.
        FragmentActivity activity = getActivity();

        if (activity != null) {
            ((LocationRequester) activity).requestLocation(new LocationFetcher.OnLocationReceived() {
                @Override
                public void onLocationReceived(Location location) {
                    // A null location shows the no-GPS error; otherwise the topseller query is
                    // sent for that position.
                    if (location == null) {
                        ErrorDialogs.showNoGps(getActivity());
                    }
                    else {
                        LogHelper.info("ProduktAuswahl", new Point(location, AuskunftManager.getPv()).toString());
                        loadTopsellersAt(location);
                    }
                }
            });
        }
        else
            showGpsDisabledDialog();
    }

    /**
     * i indexes items, not list positions, so header rows must already be subtracted.
     */
    public final void selectItem(int i){
        //richtiges Item auswählen

        if (hasTopseller && i == 0) {
            //Anfrage auf Topseller
            requestLocation();
            return;
        }

        Screen2ListItem item = items.get(i);
        int[] nextStep = item.getNextParams();

        Bundle args = getArguments();
        String currTicket = null;
        if (args != null) {
            TicketArguments ticketArgs = TicketArguments.fromBundle(args);
            currTicket = ticketArgs.getCurrTicket();
        }

        // The new arguments are built from scratch; only the valid-from date is carried over from
        // the incoming ones.
        TicketArguments.Builder builder = new TicketArguments.Builder();

        TicketArguments ticketArgs = TicketArguments.fromBundle(getArguments());
        Long validFromDate = ticketArgs.getValidFromDate();

        // Changes on this object are made in place on the selection shared through
        // ConnectorRouter.
        final Ticket2 selection = ConnectorRouter.getSelection();

        if (currTicket != null) {
            // The incoming ticket replaces the shared selection's state before the product filter
            // narrows bits[2].
            selection.parseFrom(currTicket);

            //The Filter of the selected product group can be used to
            //filter the specific product:
            selection.bits[2] &= item.getFilter()[2];

            // For other regions the types stay as parsed from the current ticket, and those are
            // what setNextParams passes on.
            if (KvpRegion.isKnownKvp(VerbundHolder.getVerbundId())) {
                selection.setTypes(nextStep);
            }

            //If VFD is int the param list and code = 6 then add VFD to next screen
            boolean needVfd = ConnectorRouter.containsCode6(nextStep);

            // The valid-from date is stored and passed on only when the next parameters contain
            // code 6; otherwise null goes into the arguments.
            if (needVfd)
                ConnectorRouter.setValidFrom(validFromDate);

            builder.setNextParams(selection.getTypes())
                    .setCurrTicket(selection.serialize())
                    .setNeedVfd(needVfd)
                    .setValidFromDate(needVfd ? validFromDate : null);
        }
        else {
            // Without a current ticket a new selection is created and registered, so nothing from
            // an earlier purchase leaks in.
            ConnectorRouter.setSelection(new Ticket2());
            Ticket2 sel = ConnectorRouter.getSelection();
            sel.setTypes(nextStep);
            sel.setQuantity(item.getAcceptAgbTyp());
            // Applies filter slots 0 to 5 of the item, so each item filter must hold at least six
            // entries.
            for (int j=0; j<=5; j++)
                sel.filterParam(j, item.getFilter()[j]);

            // nextStep must hold at least one entry. Example: [3,5,6] where parameter 3 already
            // has a value becomes [5,6], so that screen is skipped.
            int tmp[] = new int[nextStep.length-1];
            if (sel.hasValue(nextStep[0])) {
                //Remove first param if it already has a value
                for (int j=0; j < nextStep.length - 1; j++)
                    tmp[j] = nextStep[j+1];
                nextStep = tmp;
            }

            //If VFD is int the param list and code = 6 then add VFD to next screen
            boolean needVfd = ConnectorRouter.containsCode6(nextStep);

            if (needVfd)
                ConnectorRouter.setValidFrom(validFromDate);

            builder.setNextParams(nextStep)
                    .setCurrTicket(sel.serialize())
                    .setNeedVfd(needVfd)
                    .setValidFromDate(needVfd ? validFromDate : null);
        }

        //Create and show message if one is defined in the config
        MessageDialogs.createMessageDialog(getActivity(), getString(R.string.title_Informations), AppConfig.getMessageText(item.getMessageId()));
        // Passing null as the second argument, unlike InputZoneFragment which passes itself.
        navigateTo(ParamSelector.createStep(TicketArguments.toBundle(builder.build()), null));
    }

    /**
     * Adds one synthetic row with id -1 and the topseller label only when the config lists
     * topsellers and the manifest enables them.
     */
    public final void addTopsellerEntry(AppConfig config, List<Screen2ListItem> items) {
        topsellers = config.getTopSellers();

        if (topsellers != null && topsellers.size() > 0 && topsellerEnabled) {
            Screen2ListItem topItem = new Screen2ListItem(
                    -1,
                    getString(R.string.lbl_Topseller),
                    null,
                    null,
                    0,
                    0);

            topItem.setIconName("ic_eintrag");

            items.add(topItem);

            hasTopseller = true;
        }
    }

    @Override
    public void onResult(String process) {
        LogHelper.info("ProduktAuswahl", "onDataAvailable(" + process + ")");

        // A valid error text stops all handling of this reply and only shows the error dialog.
        String error = ProcessDataHandler.takeErrorText();
        if (StringUtils.isValid(error)) {
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(process)
                    .setTitle(error)
                    .setMessage(getString(R.string.msg_Timeout))
                    .build());
            return;
        }

        if (process.equals("web.DeleteEntitlementProcess")) {
            InfoDialogs.createInfoDialog(getActivity(), getString(R.string.ent_delete_success));
        } else if (process.equals("web.GetEntitlementStatusProcess")) {
            String status = ProcessDataHandler.getEntitlementStatus();
            boolean autostart = ProcessDataHandler.isCanBuy();
            // A blank status is ignored; otherwise handleStatus chooses the dialog, and isCanBuy
            // decides the default case.
            if (StringUtils.isValid(status)) {
                handleStatus(status, autostart);
            }
        } else if (process.equals("generic.GisServiceProcess")) {
            //Load topsellers from API
            List<GisObject> topsellerAPI = ProcessDataHandler.getGisObjects();

            //Filtered structure containing same structure as default list
            List<Screen2Entry> filteredTopsellers = new ArrayList<>();

            // Each configured topseller is checked against every GIS result, and config order
            // decides the order of the filtered list.
            for (Screen2Entry topseller : topsellers) {
                for (GisObject apiTopseller : topsellerAPI) {

                    LogHelper.info("ProduktAuswahl", topseller.toString());
                    LogHelper.info("ProduktAuswahl", apiTopseller.toString());

                    //Convert area/qual numbers to bit flags
                    long area = 1L << (int) (apiTopseller.getArea() - 1);
                    long qual = 1L << (int) (apiTopseller.getQual() - 1);

                    LogHelper.info("ProduktAuswahl", "(Shifted) Area: " + area + " / Qual: " + qual);

                    //Check area/qual pair first
                    if (topseller.getFilter()[1] == area && topseller.getFilter()[5] == qual) {
                        boolean duplicate = false;
                        //Now check, if the new top location fetched has not already been added before (eliminating redundant stuff)
                        for (Notice n : filteredTopsellers)
                            if (topseller.getMessage() == n.getMessage())
                                duplicate = true;
                        //Top location not yet added
                        //=> Add to shown top locations
                        if (filteredTopsellers.size() == 0 || !duplicate)
                            filteredTopsellers.add(topseller);
                    }
                }
            }

            // Opens the filtered list if anything matched; otherwise an info dialog tells the user
            // no topsellers exist at their location.
            if (filteredTopsellers.size() > 0)
                navigateTo(new TopSellerListFragment(filteredTopsellers));
            else {
                InfoDialogs.createInfoDialog(getActivity(), "Es sind leider keine Topseller an deinem Standort verfügbar.");
            }
        } else if (process.equals("flexticket.GetFlexTicketSubscriptionStatusProcess")) {
            setupList();
        }
    }

    public final void loadTopsellersAt(Location location) {
        //We have a locatio now, create downloadTask and execute for topseller stuff
        LogHelper.info("ProduktAuswahl", "call loadTopsellerWithLocation: " + location);

        // The reply comes back to onResult under generic.GisServiceProcess, where it is matched
        // against topsellers.
        DownloadTask task = new DownloadTask(this, "generic.GisServiceProcess");
        task.execute(buildGisQuery(location), null, null);
    }

    /**
     * Fills the placeholders of the template, for example kvpId="7" pv="2" lat="52.5" lon="13.4";
     * the kvp comes from ACTIVE_KVP and is -1 when that key is missing.
     */
    public final String buildGisQuery(Location location) {
        //Basic query template
        final String topsellerQuery = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";

        //Fetch kvp-id
        int kvpID = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);

        //Replace values in filter template
        return topsellerQuery
                .replace("$KVP$", String.valueOf(kvpID))
                .replace("$PV$", String.valueOf(AuskunftManager.getPv()))
                .replace("$LATITUDE$", String.valueOf(location.getLatitude()))
                .replace("$LONGITUDE$", String.valueOf(location.getLongitude()));
    }

    /**
     * Maps an entitlement status to a dialog or to navigation, and several branches end by opening
     * the YoungTicketPLUS item through selectItem.
     */
    public final void handleStatus(String state, boolean requestNewEntitlement) {
        switch (state) {
            case "EXPIRING":
                // An expiring entitlement can be renewed on confirm, or the ticket bought anyway
                // on dismiss.
                CommonDialogs.showEntitlementDialog(getContext(), state, new DefaultDialogListener() {
                    @Override
                    public void onConfirm() {
                        navigateTo(new UploadEntitlementFragment(false));
                    }

                    @Override
                    public void onDismiss() {
                        selectItem(indexOfYoungTicket());
                    }
                });
                break;
            case "AWAITING":
                CommonDialogs.showEntitlementDialog(getContext(), state, null);
                break;
            case "EXPIRED":
            case "REJECTED":
                // Expired and rejected entitlements both lead to a new upload once the dialog is
                // dismissed.
                CommonDialogs.showEntitlementDialog(getContext(), state, new DefaultDialogListener() {
                    @Override
                    public void onDismiss() {
                        navigateTo(new UploadEntitlementFragment(false));
                    }
                });
                break;
            case "INCHECK":
                // Confirming asks again, and deletion runs when that second dialog is dismissed.
                CommonDialogs.showEntitlementDialog(getContext(), state, new DefaultDialogListener() {
                    @Override
                    public void onConfirm() {
                        CommonDialogs.showDeleteConfirmDialog(getContext(), new DefaultDialogListener() {
                            @Override
                            public void onDismiss() {
                                deleteEntitlement();
                            }
                        });
                    }
                });
                break;
            case "EXPIRINGANDINCHECK":
                // Combines the in-check deletion path on confirm with the buy-anyway path on
                // dismiss.
                CommonDialogs.showEntitlementDialog(getContext(), state, new DefaultDialogListener() {
                    @Override
                    public void onConfirm() {
                        CommonDialogs.showDeleteConfirmDialog(getContext(), new DefaultDialogListener() {
                            @Override
                            public void onDismiss() {
                                deleteEntitlement();
                            }
                        });
                    }

                    @Override
                    public void onDismiss() {
                        selectItem(indexOfYoungTicket());
                    }
                });
                break;
            case "ACTIVE":
                selectItem(indexOfYoungTicket());
                break;
            case "MISSING":
                // The flag passed to UploadEntitlementFragment is true here and false on every
                // other upload path.
                navigateTo(new UploadEntitlementFragment(true));
                break;
            default:
                // Any other status opens the ticket only when the reply allowed buying.
                if(requestNewEntitlement)
                    selectItem(indexOfYoungTicket());
                break;
        }
    }

    @Override
    public String getScreenName() {
        return "ProduktAuswahl";
    }
}
