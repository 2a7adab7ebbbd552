/*
 * Lists transport organisations (regions) and lets the user activate one, update its data or
 * delete it. The items list mixes OrgListEntry rows and OrgListGroup rows. finalizeList rebuilds
 * items from the local database unless a search is running, groups entries by their list names,
 * sorts them and binds them to a RegionAdapter. Text search, GPS lookup, swipe refresh and the
 * menu send a listOrganisations request with an XML payload; onResult saves the answer and
 * rebuilds the list. A tap on an entry calls selectRegion, which applies stored offline data or
 * starts a tariff download through the updater created in onResume. A tap on a group opens
 * RegionSelectFragment2, and a long press opens a popup whose choice executeCommand carries out.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsUtils;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopupDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.update.TariffUpdateManager;
import de.norlalin.htd.android.lib.update.TariffUpdateManager.UpdateTrigger;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.OrgListGroup;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.ipsi.BusStopAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Fragment to display the list of organisations;
 * on click the organisation is activated or its download is initiated
 */
public class RegionSelectFragment extends BaseFragment implements DownloadCallback, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, View.OnKeyListener, TextWatcher,
        UpdateListener, SwipeRefreshLayout.OnRefreshListener {
    public ListView listView = null;
    /**
     * finalizeList sorts this list through a TreeSet, so every element must be comparable with
     * every other one, entries and groups alike.
     */
    public ArrayList<Object> items = new ArrayList<Object>();//OrgListEntries or OrgListGroup<OrgListEntry>
    /**
     * Results shown while ipsiMode is on; onItemClick relies on their positions matching the rows
     * of the BusStopAdapter built from them.
     */
    public List<OrgListEntry> ipsiEntries = new ArrayList<OrgListEntry>();

    public SwipeRefreshLayout swipeRefresh;
    /**
     * Recreated in each onResume; selectRegion and executeCommand call it without a null check, so
     * they depend on onResume having run.
     */
    public TariffUpdateManager updater = null;
    /**
     * Set by a long press, read by the popup command, and reset to null after each command, so
     * every command acts on the entry that was long-pressed.
     */
    public OrgListEntry selectedEntry = null;
    public ImageButton localizeButton = null;
    public ImageButton searchButton = null;
    public EditText searchField = null;
    /**
     * While true, finalizeList keeps the server search results in items instead of reloading every
     * entry from the database.
     */
    public boolean searching = false;
    /**
     * Switches item clicks and list results to ipsiEntries and the BusStopAdapter instead of items
     * and the RegionAdapter.
     */
    public boolean ipsiMode = false;
    /**
     * Created lazily on the main looper by the first text change; pendingSearch holds the last
     * scheduled search so that a newer edit or the search button can cancel it.
     */
    public Handler handler = null;
    public Runnable pendingSearch = null;

    @Override
    public String getScreenName() {
        return "Regionswahl";
    }

    /**
     * Assigned in onCreateView, and finalizeList reads it, so finalizeList must not run before the
     * view has been created.
     */
    public SharedPreferences preferences;

    public final void finalizeList() {
        LogHelper.info("Regionswahl", "finalizeList");
        FragmentActivity activity = getActivity();
        // Falls back to -1 when no active organisation id is stored.
        final int activeOrgId = preferences.getInt("ACTIVE_KVP", -1);
        if (!searching) {
            items.clear();
            if (activity != null) {
                List<? extends OrgListEntry<?>> tarifEntries = HandyTicketDatabase.getInstance(activity).getAllTarifEntries();
                items.addAll(tarifEntries);
            }
        }
        HashMap<String, OrgListGroup> groups = new HashMap<String, OrgListGroup>();
        // Each entry that names lists is added to one group per name, and a group is created the
        // first time a name is seen.
        for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
            boolean removeItem = false;
            Object element = it.next();
            if (element instanceof OrgListEntry) {
                OrgListEntry<?> item = (OrgListEntry<?>) element;
                item.setActiveKVP(activeOrgId);
                String showIn = item.getListToShowIn();
                if (StringUtils.isValid(showIn)) {
                    Vector<String> list = item.getListToShowInVector();
                    for (String string : list) {
                        if (groups.containsKey(string)) {
                            OrgListGroup<OrgListEntry> group = groups.get(string);
                            group.addEntry(item);
                        } else {
                            OrgListGroup<OrgListEntry> entry = new OrgListGroup<OrgListEntry>();
                            entry.setOrgId(activeOrgId);
                            entry.setName(string);
                            entry.addEntry(item);
                            groups.put(string, entry);
                        }
                        // An entry that belongs to at least one list leaves the top level unless
                        // it is the active organisation. Example: with active id 3, an entry with
                        // id 5 and lists "A" and "B" ends up only inside groups A and B, while the
                        // active entry stays at the top level and also appears in its groups.
                        if (item.getOrgId() != activeOrgId)
                            removeItem = true;
                    }
                }
                if (removeItem) {
                    it.remove();
                }
            } else {
                LogHelper.error(getScreenName(), "Das sollte hier eigentlich NICHT möglich sein!");
            }
        }

        // A group with exactly one entry is not shown as a group; that entry goes back to the top
        // level unless it is already there. A group with two or more entries becomes a single row.
        Set<String> sn = groups.keySet();
        for (Iterator<String> iterator = sn.iterator(); iterator.hasNext(); ) {
            String name = iterator.next();
            OrgListGroup<OrgListEntry> group = groups.get(name);
            if (group.getEntries().size() == 0) {
                LogHelper.error(getScreenName(), "Wie ist das möglich?");
                groups.remove(name);
            } else if (group.getEntries().size() == 1) {
                OrgListEntry<?> orgListEntry = group.getEntries().get(0);
                if (!items.contains(orgListEntry))
                    items.add(orgListEntry);
                groups.remove(group);
            } else {
                items.add(group);
            }
        }
        // Each group's entries are re-sorted by their natural ordering; the TreeSet also drops
        // entries whose compareTo returns 0.
        for (Iterator<String> iterator = sn.iterator(); iterator.hasNext(); ) {
            String name = iterator.next();
            OrgListGroup<OrgListEntry> group = groups.get(name);
            TreeSet<OrgListEntry<?>> ts = new TreeSet<OrgListEntry<?>>(group.getEntries());
            group.getEntries().clear();
            group.getEntries().addAll(ts);
        }
        //if only one group in list remove the list title items from list:
        if (items.size() == 1 && items.get(0) instanceof OrgListGroup<?>) {
            OrgListGroup<?> group = (OrgListGroup<?>) items.get(0);
            items.clear();
            items.addAll(group.getEntries());
        }
        // A raw TreeSet sorts entries and groups together and collapses any elements that compare
        // as equal.
        TreeSet ts = new TreeSet(items);
        items.clear();
        items.addAll(ts);

        // The adapter is only replaced while the fragment is attached, because it needs the
        // activity; the click listeners are set either way.
        if (activity != null && isAdded()) {
            RegionAdapter adapter = new RegionAdapter(activity, items, R.layout.stop_row);
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    /**
     * Debounces typing. Each edit cancels the pending run and schedules a new one 1500 ms later.
     * The run searches only when the trimmed text is longer than 2 characters: "Ber" searches,
     * "Be" does not. In ipsiMode, shorter text restores the normal list instead. The isAdded check
     * covers a run that fires after the fragment has been detached.
     */
    @Override
    public void afterTextChanged(Editable s) {
        final String searchText = s.toString().trim();

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        } else if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        pendingSearch = new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (searchText.length() > 2) {
                        search(searchText);
                    } else if (ipsiMode) {
                        finalizeList();
                        ipsiMode = false;
                    }
                }
            }
        };
        handler.postDelayed(pendingSearch, 1500);
    }

    /**
     * The request uses this fragment as its callback, so the answer comes back through onResult. A
     * valid filter sends an escaped search element and marks a search as running; a null or
     * invalid filter requests the full list.
     */
    public final void search(String filter) {
        NetworkRequest.NetworkRequestBuilder request = ProcessRequestFactory.listOrganisations(this);

        if (StringUtils.isValid(filter)) {
            // escape the user input so it cannot alter the XML payload
            String payload = "<search>" + TextUtils.htmlEncode(filter) + "</search>";
            searching = true;
            request.setPayload(payload);
        } else {
            searching = false;
            // Clearing the field fires afterTextChanged, which schedules a run that does nothing
            // for empty text unless ipsiMode is on.
            searchField.setText("");
        }

        RequestLauncher.launch(request.build());
    }

    /**
     * Matches the command against the same localized strings that buildPopupItems uses as popup
     * labels.
     */
    public final void executeCommand(String command) {
        if (getString(R.string.polish_command_delete).equals(command)) {
            HandyTicketDatabase.getInstance(getActivity()).deleteTarif(selectedEntry.getOrgId(), false);
            finalizeList();
        } else if (getString(R.string.polish_command_select).equals(command)) {
            selectRegion(selectedEntry);
        } else if (getString(R.string.menu_Aktualisieren).equals(command)) {
            // The selected entry becomes the current Verbund before the download starts, so the
            // update is bound to that organisation.
            VerbundHolder.setVerbundId(selectedEntry.getOrgId());
            updater.setTrigger(UpdateTrigger.REGION_CHANGED);
            updater.startDownload(selectedEntry.getOrgId());
        } else if (getString(R.string.regliste_aktualisieren).equals(command)) {
            search(null);
        }
        selectedEntry = null;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();

        // The activity must implement LocationRequester, otherwise this cast throws. A null
        // location is ignored and no request is sent.
        if (v == localizeButton) {
            if (activity != null) {
                ((LocationRequester) activity).requestLocation(new LocationFetcher.OnLocationReceived() {
                    @Override
                    public void onLocationReceived(Location location) {
                        if (location != null) {
                            // The coordinates are sent as plain decimal text; the result replaces
                            // the list through onResult.
                            String payload = "<gps><longitude>" + location.getLongitude() + "</longitude><latitude>" + location.getLatitude() + "</latitude></gps>";
                            NetworkRequest request = ProcessRequestFactory.listOrganisations(RegionSelectFragment.this)
                                    .setPayload(payload)
                                    .build();
                            RequestLauncher.launch(request);
                            searchField.setText("");
                            // The field is cleared before searching is set, so the debounced run
                            // scheduled by setText sees empty text and does not restart the
                            // search, and finalizeList keeps the GPS results.
                            searching = true;
                        }
                    }
                });
            }
        } else if (v == searchButton) {
            // Searches at once and cancels any debounced search still pending, so the same text is
            // not sent twice; an empty field returns to the stored list.
            if (searchField.getText().length() > 0) {
                search(searchField.getText().toString());
                if (pendingSearch != null && handler != null) {
                    handler.removeCallbacks(pendingSearch);
                }
            } else {
                searching = false;
                finalizeList();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main_menu_update, menu);
    }

    /**
     * Wires up the views that other methods use later: the list view for finalizeList and
     * onResult, and the search field, buttons and swipe refresh for the input handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_list_filter_with_refresh, container, false);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_container);
        swipeRefresh.setOnRefreshListener(this);
        preferences = AppPrefs.getPreferences();
        searchField = (EditText) view.findViewById(R.id.frag_list_edittext);
        searchField.setOnKeyListener(this);
        searchField.addTextChangedListener(this);
        localizeButton = (ImageButton) view.findViewById(R.id.btnLocalizeOrt);
        localizeButton.setVisibility(View.VISIBLE);
        localizeButton.setOnClickListener(this);

        searchButton = (ImageButton) view.findViewById(R.id.btn_suche);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.main_listview);
        return view;
    }

    /**
     * In normal mode, position indexes items directly, because the RegionAdapter was built from
     * that list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
        Object selectedObject = null;

        if (!ipsiMode) {
            selectedObject = items.get(position);
        } else {
            // In ipsiMode, items is reloaded from the database and the tapped result is looked up
            // by organisation id; a region that is not stored locally gives null, and the tap is
            // then ignored.
            if (!ipsiEntries.isEmpty() && ipsiEntries.size() > position) {
                int orgId = ipsiEntries.get(position).getOrgId();
                items.clear();
                items.addAll(HandyTicketDatabase.getInstance(getActivity()).getAllTarifEntries());
                selectedObject = findEntry(ipsiEntries.get(position));
            }
        }

        if (selectedObject == null)
            return;

        if (selectedObject instanceof OrgListEntry<?>) {
            selectRegion((OrgListEntry<?>) selectedObject);
            // reset filter after selection
            searchField.setText("");
            searching = false;
        } else if (selectedObject instanceof OrgListGroup<?>) {
            openSubFragment((OrgListGroup<?>) selectedObject);
        }
    }

    /**
     * Linear scan that returns the first top-level OrgListEntry with the same organisation id;
     * entries nested inside groups are not searched, and null means no match.
     */
    public final Object findEntry(OrgListEntry<?> entry) {
        int orgId = entry.getOrgId();
        for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
            Object object = it.next();
            if (object instanceof OrgListEntry<?>) {
                OrgListEntry<?> orgEntry = (OrgListEntry<?>) object;
                if (orgEntry.getOrgId() == orgId) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Only plain entries get the popup; returning true consumes the long press for every row,
     * including groups and positions out of range.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long arg3) {
        Object obj = null;
        if (position >= 0 && position < items.size()) {
            obj = items.get(position);

            if (obj instanceof OrgListEntry<?>) {
                selectedEntry = (OrgListEntry<?>) obj;
                ListPopupDialogs.show(getActivity(), buildPopupItems(selectedEntry), new PopupItemListener() {
                    @Override
                    public void onItemSelected(String label, String callback) {
                        executeCommand(callback);
                    }
                });
            }
        }
        return true;
    }

    /**
     * Reacts only to the Enter key being released in the search field; the key-down event is
     * passed on.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-up event on the "enter" button
        if ((v == searchField) &&
                (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (searchField.getText().length() > 0) {
                search(searchField.getText().toString());
            } else {
                searching = false;
                finalizeList();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = super.onOptionsItemSelected(item);
        if (!retValue) {

            // Requests a fresh list from the server and deletes every stored tariff except the one
            // of the current Verbund.
            if (item.getItemId() == R.id.menu_item_UpdateList) {
                retValue = true;
                search(null);
                HandyTicketDatabase.getInstance(getActivity()).deleteTarifsExcept(VerbundHolder.getVerbundId());
            }
        }
        return retValue;
    }

    @Override
    public void onRefresh() {
        search(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreated on each resume and registered so that onUpdate receives the result of any
        // tariff download it starts.
        updater = new TariffUpdateManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null, true, false);
        updater.addListener(this);
        AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);

        items.clear();
        items.addAll(HandyTicketDatabase.getInstance(getActivity()).getAllTarifEntries());

        // With an empty database the list is fetched from the server; finalizeList below shows
        // whatever is stored in the meantime.
        if (items.size() == 0) {
            search(null);
        }
        setHeaderTitle(getString(R.string.menu_Regionswechsel));
        finalizeList();
    }

    /**
     * Makes the entry the current Verbund and resets payment data for it. With offline data, the
     * stored config is parsed, the organisation is saved as active, the list and theme are
     * refreshed, navigation goes home and the tariff version is checked. Without offline data, a
     * download starts and onUpdate handles its outcome.
     */
    public final void selectRegion(OrgListEntry<?> entry) {
        VerbundHolder.setVerbundId(entry.getOrgId());

        LogPayManager.getInstance().clearCache();
        LogPayManager.getInstance().loadOrganisationFeatures(getContext());

        updater.setTrigger(UpdateTrigger.REGION_CHANGED);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (entry.isDataOfflineAvailable()) {
                ConnectorRouter.setTariffManager(AppConfig.getInstance(activity));
                String data = entry.getData();
                if (data != null && !data.isEmpty()) {
                    ConnectorRouter.getTariffManager(activity).parseConfig(data);
                }
                AppPrefs.setActiveKvp(activity, entry.getOrgId());
                finalizeList();
                ThemeStyler.loadColorScheme(activity);
                ((HeaderCallback) activity).onMenuClicked();
                setHeaderTitle(getString(R.string.menu_Regionswechsel));
                navigateToRoute("Regionswahl");
                Navigator navigator = getNavigationListener();

                if (navigator != null) {
                    navigator.selectMenuItem(R.id.btn_Home);
                }

                ipsiMode = false;
                updater.requestTariffVersion();
            } else {
                // Uses the id that was just set from the entry, so this downloads the selected
                // region.
                updater.startDownload(VerbundHolder.getVerbundId());
            }

            ThemeStyler.loadColorScheme(activity);
            ((NavigationCallback) activity).navigateTo(R.id.btn_Regionen);
            ((NavigationCallback) activity).onNavigateBack();

            AuskunftManager.reset();
            hideKeyboard();

            //tracking: we select a region now:
            AnalyticsEvents.logSelectContent("region", AnalyticsUtils.formatMessage(entry.getName(), entry.getOrgId()));
        }
    }

    public final void openSubFragment(OrgListGroup<?> orgListGroup) {
        LogHelper.debug(getScreenName(), "openSubFragment 4 " + orgListGroup.getName());
        Bundle bundle = new Bundle();
        // The group is passed serialized under this key for RegionSelectFragment2 to read.
        bundle.putSerializable("keyOrgListEntryContainer", orgListGroup);

        Fragment nextFrag = new RegionSelectFragment2();
        nextFrag.setArguments(bundle);

        navigateTo(nextFrag);
    }

    @Override
    public void onResult(String processName) {
        LogHelper.info("Regionswahl", "onDataAvailable(" + processName + ")");

        // An empty error text means the request succeeded.
        String lastErrorCode = ProcessDataHandler.takeErrorText();

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (lastErrorCode.length() == 0) {
                if (processName.compareTo("generic.ListOrganisationProzess") == 0) {
                    if (ipsiMode == false) {
                        // A non-empty result is saved to the database, and items takes the result
                        // even when it is empty.
                        List<OrgListEntry> container = ProcessDataHandler.getOrganisationList();
                        if (container.size() == 0) {
                            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                                    .setContext(getActivity())
                                    .setSubMessage(processName)
                                    .setTitle(lastErrorCode)
                                    .setMessage(getString(R.string.err_keine_region))
                                    .build());
                        } else {
                            HandyTicketDatabase.getInstance(activity).saveTarifEntries(container);
                        }
                        items.clear();
                        items.addAll(container);
                    } else {
                        // The results are copied into ipsiEntries so that onItemClick can map
                        // positions back to organisation ids.
                        List<OrgListEntry> container = ProcessDataHandler.getOrganisationList();
                        ipsiEntries.clear();
                        ArrayList<Object> entryContainer = new ArrayList<Object>(container);
                        ipsiEntries.addAll(container);

                        // Adapters und ListView wieder neu setzen
                        BusStopAdapter adapter = new BusStopAdapter(activity, entryContainer, R.layout.regions_row);
                        listView.setAdapter(adapter);

                        if (container.isEmpty()) {
                            InfoDialogs.showNoRegion(activity);
                        }
                    }
                } else {
                    ((NavigationCallback) activity).onNavigateBack();
                }

                // When no search is running, finalizeList reloads items from the database, which
                // now holds the entries that were just saved.
                if (ipsiMode == false)
                    finalizeList();
            } else {
                ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage(processName)
                        .setTitle(lastErrorCode)
                        .setMessage(getString(R.string.msg_Timeout)).build());
            }
            setHeaderTitle(getString(R.string.menu_Regionswechsel));
            ((NavigationCallback) activity).navigateTo(R.id.btn_Regionen);
        }
    }

    /**
     * Called after a tariff download. On success the menu is closed and Home is selected; on
     * failure an error is shown and the region list is restored.
     */
    @Override
    public void onUpdate(UpdateTrigger trigger) {
        String lastErrorCode = ProcessDataHandler.takeErrorText();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (lastErrorCode.length() == 0) {
                ((HeaderCallback) activity).onMenuClicked();
                Navigator navigator = getNavigationListener();
                if (navigator != null) {
                    navigator.selectMenuItem(R.id.btn_Home);
                }
            } else {
                ErrorDialogs.showError(new ErrorDialogModel
                        .ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage("generic.DownloadProzess")
                        .setTitle(lastErrorCode)
                        .setMessage(getString(R.string.msg_Timeout))
                        .build());
                if (ipsiMode == false) {
                    finalizeList();
                }
                setHeaderTitle(getString(R.string.menu_Regionswechsel));
                ((NavigationCallback) activity).navigateTo(R.id.btn_Regionen);
            }
        }
    }

    /**
     * Options depend on offline data and on whether the entry is the current Verbund. The current
     * Verbund offers update and list refresh. Another offline entry offers select, update, delete
     * and refresh. An entry without offline data offers select and refresh. Delete is therefore
     * never offered for the current Verbund.
     */
    public final List<PopupItem> buildPopupItems(OrgListEntry entry) {
        List<PopupItem> items = new ArrayList<>();
        if (entry.isDataOfflineAvailable()) {
            if (entry.getOrgId() == VerbundHolder.getVerbundId()) {
                items.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
                items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
            } else {
                items.add(new PopupItem(getString(R.string.polish_command_select)));
                items.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
                items.add(new PopupItem(getString(R.string.polish_command_delete)));
                items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
            }
        } else {
            items.add(new PopupItem(getString(R.string.polish_command_select)));
            items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
        }
        return items;
    }
}
