/*
 * Shows the parts of one journey chosen from the search results held in AuskunftManager, with a
 * button to order a ticket for it. onResume and the download callback both call onResult, which
 * turns the current connection into ConnectionItem rows and then wires the list, buttons and
 * adapter. A layout preference picks either one row per leg for ConnectionListAdapter or a
 * row-typed detailed list for VbaRouteAdapter, and the same test must pick both the builder and
 * the adapter. The earlier and later buttons move the shared connection index; when it leaves the
 * loaded range, a new search is started.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.ausk.Fahrzeug;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.sachsen.ui.PassengerCountFragment;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.ConnectionCheck;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Screen mit Verbindungsübersicht für den VBA.
 */
public class VbaConnectionFragment extends BaseFragment implements
        DownloadCallback, AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Search parameters for analytics; set by requestConnections and reset to an empty builder
     * result after each logged result.
     */
    public SearchParams trackingParams;
    /**
     * Rows shown by the list adapter; setupViews passes this reference to a new adapter, so it
     * must run after a builder that may replace the list.
     */
    public ArrayList<ConnectionItem> connectionItems = new ArrayList<ConnectionItem>();
    public ListView listView = null;
    public BrandedButton continueButton = null;
    /**
     * Serializable screen config passed to both adapters; restored from saved state in onCreate
     * but replaced from the arguments on each onStart.
     */
    public VbaConfig vbaConfig = null;

    /**
     * Saves the config under the same key that onCreate and onStart read.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("keyVbaConfig", vbaConfig);
    }

    /**
     * Builds one row per leg (Teilstrecke) of the current connection, or starts a reload when the
     * stored index lies outside the loaded connections.
     */
    public final void buildSimpleItems() {
        // Replaces the list instead of clearing it, so an adapter built earlier keeps the old list
        // until setupViews creates a new one.
        connectionItems = new ArrayList<ConnectionItem>();

        Verbindung v;
        int verbIndex = AuskunftManager.getVerbindungIndex();
        int verbNum = AuskunftManager.getVerbindungen().size();

        // Valid indexes run from 0 to verbNum minus 1; anything else means the user paged past the
        // loaded results.
        if (verbIndex >= 0 && verbIndex < verbNum) {
            v = (Verbindung) AuskunftManager.getVerbindungen().get(verbIndex);

            List<Teilstrecke> teile = v.getTeilstrecken();
            ConnectionItem item;

            for (Teilstrecke teilstrecke : teile) {
                Vehicle vehicle = teilstrecke.getVehicle();
                item = new ConnectionItem();
                item.teilstrecke = teilstrecke;
                item.startName = teilstrecke.getStart().getPointText();
                item.startTimeReal = DateUtil.formatTimeOfDay(teilstrecke
                        .getTimeStartReal());
                item.startDateReal = DateUtil.formatDate(teilstrecke.getTimeStartReal());
                item.startTimePlan = DateUtil.formatTimeOfDay(teilstrecke
                        .getTimeStartPlan());
                item.startDatePlan = DateUtil.formatDate(teilstrecke.getTimeStartPlan());
                item.zielName = teilstrecke.getZiel().getPointText();
                item.zielTimeReal = DateUtil.formatTimeOfDay(teilstrecke
                        .getTimeZielReal());
                String zDReal = DateUtil.formatDate(teilstrecke.getTimeZielReal());
                item.zielTimePlan = DateUtil.formatTimeOfDay(teilstrecke
                        .getTimeZielPlan());
                String zDPlan = DateUtil.formatDate(teilstrecke.getTimeZielPlan());

                // Typcode -1 = Fussweg
                if (vehicle.getTypeCode() == -1) {
                    // Type code -1 marks a walk; its distance stays 0 unless both end points carry
                    // a location.
                    double distance = 0.0;
                    if (item.teilstrecke.getStart().getLocation() != null
                            && item.teilstrecke.getZiel().getLocation() != null) {
                        distance = calculateDistance(teilstrecke);
                    }
                    // Example: a Fahrzeug with type text Fussweg, duration 5 and a distance of
                    // 312.7 gives "Fussweg (5 <minutes text> 312 m)"; without a Fahrzeug and
                    // without a distance it is just the walk string.
                    if (vehicle instanceof Fahrzeug) {
                        item.description = vehicle.getTypeText()
                                + " (" + ((Fahrzeug) vehicle).getDuration()
                                + " " + getString(R.string.relZeit_Minuten);
                    } else {
                        item.description = getString(R.string.ausk_Fussweg);
                    }
                    // The cast truncates, so 312.7 m is shown as 312 m, and a 0 distance adds
                    // nothing.
                    if (distance > 0) {
                        item.description +=  " " + (int) distance + " m";
                    }
                    if (vehicle instanceof Fahrzeug) {
                        item.description += ")";
                    }
                } else {
                    item.description = vehicle.getTypeText();
                }
                item.icon = vehicle.getIcon();
                item.line = vehicle.getLine();
                item.direction = vehicle.getDirection();
                item.infoText = teilstrecke.getInfoText();

                connectionItems.add(item);
            }
        } else {
            // Es ist fuer diese Verbindung keine Detailansicht gespeichert, wird
            // nachgeladen.
            if (verbIndex < 0) {
                // A negative index pages before the first result: the search time becomes that
                // connection's earlier value and the index is clamped to 0.
                verbIndex = 0;
                AuskunftManager.setCalendar(((Verbindung) AuskunftManager
                        .getVerbindungen().get(verbIndex)).getFrueher());
            } else {
                // An index at or past the end pages after the last result, using its later value
                // and clamping to the last index.
                verbIndex = verbNum - 1;
                AuskunftManager.setCalendar(((Verbindung) AuskunftManager
                        .getVerbindungen().get(verbIndex)).getSpaeter());
            }

            // Storing the clamped index keeps the get in setupViews, which runs right after in
            // onClick, inside the range of the current list.
            AuskunftManager.setVerbindungIndex(verbIndex);
            requestConnections();
        }
    }

    /**
     * Builds the detailed row list: per leg a departure, a vehicle, an optional message,
     * intermediate stops and an arrival, then merges each arrival with the next leg's departure
     * into one transfer row.
     */
    public final void buildDetailedItems() {
        Verbindung v;
        int verbIndex = AuskunftManager.getVerbindungIndex();
        int verbNum = AuskunftManager.getVerbindungen().size();

        // Same range check and reload path as the simple builder; this method appends to
        // connectionItems, so it relies on rebuildItems clearing the list first.
        if (verbIndex >= 0 && verbIndex < verbNum) {
            v = (Verbindung) AuskunftManager.getVerbindungen().get(verbIndex);

            List<Teilstrecke> teile = v.getTeilstrecken();
            Iterator<Teilstrecke> it = teile.iterator();
            Teilstrecke teilstrecke;
            ConnectionItem item;
            // Rows are gathered here first because the merge pass below needs to look one row
            // ahead.
            List<ConnectionItem> temp = new ArrayList<ConnectionItem>();

            while (it.hasNext()) {
                teilstrecke = it.next();

                // Abfahrt
                Vehicle vehicle = teilstrecke.getVehicle();
                item = new ConnectionItem();
                item.teilstrecke = teilstrecke;
                item.startName = teilstrecke.getStart().getPointText();
                item.startTimeReal = DateUtil.formatTimeOfDay(teilstrecke
                        .getTimeStartReal());
                item.startDateReal = DateUtil.formatDate(teilstrecke.getTimeStartReal());
                item.startTimePlan = DateUtil.formatTimeOfDay(teilstrecke
                        .getTimeStartPlan());
                item.startDatePlan = DateUtil.formatDate(teilstrecke.getTimeStartPlan());
                // Row type 1 is a departure row holding only start name, times and dates.
                item.rowType = 1;
                temp.add(item);
                // Vehicle
                item = new ConnectionItem();
                item.teilstrecke = teilstrecke;
                // Row type 2 carries the line, direction, type code and the text from
                // describeVehicle; onItemClick toggles the stops of rows of this type.
                item.line = vehicle.getLine();
                item.direction = vehicle.getDirection();
                item.typeCode = vehicle.getTypeCode();
                item.description = describeVehicle(teilstrecke, vehicle);
                item.icon = vehicle.getIcon();
                item.rowType = 2;
                temp.add(item);

                // Nachricht
                item = new ConnectionItem();
                // A message row (type 3) is added only for a valid info text; otherwise the new
                // item is dropped.
                if (StringUtils.isValid(teilstrecke.getInfoText())) {
                    item.teilstrecke = teilstrecke;
                    item.infoText = teilstrecke.getInfoText();
                    item.rowType = 3;
                    temp.add(item);
                }

                // Zwischenhalte
                List<Point> zwischenhalte = teilstrecke.getZwischenhalte();
                Point haltepunkt;
                for (Point zwischenhalt : zwischenhalte) {
                    haltepunkt = zwischenhalt;
                    item = new ConnectionItem();
                    item.teilstrecke = teilstrecke;
                    item.zielName = haltepunkt.getPointText();
                    // Row type 15 is an intermediate stop; each time is set only when its
                    // timestamp is present, so a stop can show no time at all.
                    item.rowType = 15;
                    if (haltepunkt.getTimeStampIst() != null) {
                        item.zielTimeReal = DateUtil.formatTimeOfDay(haltepunkt.getTimeStampIst());
                        String zDReal = DateUtil.formatDate(haltepunkt.getTimeStampIst());
                    }
                    if (haltepunkt.getTimeStampSoll() != null) {
                        item.zielTimePlan = DateUtil.formatTimeOfDay(haltepunkt.getTimeStampSoll());
                        String zDPlan = DateUtil.formatDate(haltepunkt.getTimeStampSoll());
                    }
                    temp.add(item);

                }

                // Ziel
                item = new ConnectionItem();
                item.teilstrecke = teilstrecke;
                item.zielName = teilstrecke.getZiel().getPointText();
                item.zielTimeReal = DateUtil.formatTimeOfDay(teilstrecke
                        .getTimeZielReal());
                String zDReal = DateUtil.formatDate(teilstrecke.getTimeZielReal());
                item.zielTimePlan = DateUtil.formatTimeOfDay(teilstrecke
                        .getTimeZielPlan());
                String zDPlan = DateUtil.formatDate(teilstrecke.getTimeZielPlan());
                // Row type 4 is the arrival at the end of the leg.
                item.rowType = 4;
                temp.add(item);
            }

            // Alle Eintraege nochmal durchgehen und Ziel <--> Abfahrt-Paare in einem
            // ConnectionItem zusammenfassen
            for (int i = 0; i < temp.size(); i++) {
                // Example: legs A to B and B to C give rows 1(A), 2, 4(B), 1(B), 2, 4(C); the pass
                // yields 1(A), 2, 5(B), 2, 4(C).
                item = (ConnectionItem) temp.get(i);
                if (item.rowType == 4
                        && (i + 1) < temp.size()
                        && ((ConnectionItem) temp.get(i + 1)).rowType == 1) {
                    ConnectionItem abfahrt = (ConnectionItem) temp.get(i + 1);
                    // Type 5 is a transfer row: arrival fields of this leg plus start fields and
                    // viaTeilstrecke from the next leg's departure.
                    item.rowType = 5;

                    item.startTimeReal = abfahrt.startTimeReal;
                    item.startDateReal = abfahrt.startDateReal;
                    item.startDatePlan = abfahrt.startDatePlan;
                    item.startTimePlan = abfahrt.startTimePlan;
                    item.startName = abfahrt.startName;
                    item.viaTeilstrecke = abfahrt.teilstrecke;

                    connectionItems.add(item);
                    // Skips the departure row just merged so it is not added a second time.
                    i++;
                } else {
                    connectionItems.add(item);
                }
            }
        } else {
            // Es ist fuer diese Verbindung keine Detailansicht gespeichert, wird
            // nachgeladen.
            if (verbIndex < 0) {
                // Same paging rule as in buildSimpleItems: earlier time from the first connection
                // or later time from the last one, then clamp the index.
                AuskunftManager.setCalendar(((Verbindung) AuskunftManager
                        .getVerbindungen().get(0)).getFrueher());
                verbIndex = 0;
            } else {
                AuskunftManager.setCalendar(((Verbindung) AuskunftManager
                        .getVerbindungen().get(verbNum - 1)).getSpaeter());
                verbIndex = verbNum - 1;
            }

            AuskunftManager.setVerbindungIndex(verbIndex);
            requestConnections();
        }
    }

    /**
     * Clears the rows and rebuilds them in the format that the layout preference picks; callers
     * follow with setupViews.
     */
    public final void rebuildItems() {
        connectionItems.clear();

        if (AppPrefs.isDefaultVbaLayout(getActivity())) {
            buildSimpleItems();
        } else {
            buildDetailedItems();
        }
    }

    /**
     * Starts an async search with the stored options; this fragment is the DownloadCallback, so
     * its onResult handles the reply.
     */
    public final void requestConnections() {
        AsyncTask dlTask = new DownloadTask(this, "generic.AuskunftProzess");
        // Optionen laden und Request erzeugen
        AusknftProzessRequest request = AuskunftManager.createRequest(
                AuskunftManager.loadOptionen(getActivity()));
        // Uses an empty parameter set when the request tracks none, so the analytics call in
        // onResult gets a value.
        trackingParams = request.getTrackedParams() == null
                ? (new SearchParams.SearchParamsBuilder()).build()
                : request.getTrackedParams();
        // Request ausfuehren
        String requestStr = request.toString();

        // When the organisation offers the extra search and the user enabled it, two XML flags
        // with a passenger count of 1 are put before the request text.
        if (ProcessDataHandler.getOrganisationFeatures().isSmSearchAvailable() && AppPrefs.isSmSearchEnabled()){
            requestStr = "<smSearch>true</smSearch><passengerCount>1</passengerCount>"
                    + requestStr;
        }

        // The task receives the request text plus two null entries.
        dlTask.execute(new String[]{requestStr, null, null});
    }

    /**
     * Binds the list, continue button, price text and click handlers to the connection at the
     * current index; the index must be valid here.
     */
    public final void setupViews() {
        listView = (ListView) findViewOf(R.id.lv_verbindungen);

        Verbindung verb = (Verbindung) AuskunftManager.getVerbindungen().get(
                AuskunftManager.getVerbindungIndex());

        TextView buch_Button = null;
        continueButton = (BrandedButton) findViewOf(R.id.continue_btn);
        // A valid ppe parameter string tints the continue button green; openTicketOrder takes the
        // passenger count screen in the same case.
        if (StringUtils.isValid(verb.getPpeParameters())) {
            int greenColor = getResources().getColor(R.color.hintGreen);
            continueButton.setBrandedBackgroundTint(greenColor);
        }

        // Example: a title with default price 3,20 becomes the title, a space and the formatted
        // price-from string.
        String text = verb.getTitle();
        if (StringUtils.isValid(verb.getDefaultPrice())) {
            text = text
                    + " "
                    + getString(R.string.msg_price_from,
                            verb.getDefaultPrice());
        }
        // Without product parameters and without ppe parameters there is nothing to order, so the
        // button is disabled and loses its listener; the text is set either way.
        if (verb.getProduktParameter() == null && StringUtils.isBlank(verb.getPpeParameters())) {
            continueButton.setOnClickListener(null);
            buch_Button = (TextView) findViewOf(R.id.text2);
            buch_Button.setText(text);
            continueButton.setEnabled(false);
        } else {
            continueButton.setOnClickListener(this);
            buch_Button = (TextView) findViewOf(R.id.text2);
            buch_Button.setText(text);
            continueButton.setEnabled(true);
        }

        // Must use the same preference test as rebuildItems, since each adapter expects the row
        // format of its own builder.
        if (AppPrefs.isDefaultVbaLayout(getActivity())) {
            // Adapter anlegen und dem Screen mitteilen
            listView.setAdapter(new ConnectionListAdapter(getActivity(),
                    connectionItems, vbaConfig));
        } else {
            // Adapter anlegen und dem Screen mitteilen
            listView.setAdapter(new VbaRouteAdapter(getActivity(),
                    connectionItems, vbaConfig));
        }
        // Listener anmelden
        listView.setOnItemClickListener(this);

        // Route header, earlier and later buttons all go to onClick.
        findViewOf(R.id.start_ziel).setOnClickListener(this);
        findViewOf(R.id.btn_frueher).setOnClickListener(this);
        findViewOf(R.id.btn_spaeter).setOnClickListener(this);
    }

    /**
     * Returns the message id of the screen item titled HappyHourTicket when the selected product
     * is that ticket, else -1.
     */
    public final int findHappyHourTicketId() {
        int messageId = -1;
        AppConfig appConfig = AppConfig.getCurrentInstance();
        // The product name is read from slot 2 of the selection texts.
        String productName = ConnectorRouter.getSelection().texts[2];

        // Only the first matching item is used; a missing AppConfig keeps the result at -1.
        if ("HappyHourTicket".equals(productName) && appConfig != null) {
            for (Screen2ListItem m : appConfig.getScreen2Items()) {
                if ("HappyHourTicket".equals(m.getTitle())) {
                    messageId = m.getMessageId();
                    break;
                }
            }
        }

        return messageId;
    }

    /**
     * Orders a ticket for the current connection: the passenger count screen when ppe parameters
     * are valid, otherwise the ticket navigation with the arguments this fragment got.
     */
    public final void openTicketOrder() {
        Verbindung verb = (Verbindung) AuskunftManager.getVerbindungen().get(
                AuskunftManager.getVerbindungIndex());

        if(StringUtils.isValid(verb.getPpeParameters())){
            navigateTo(PassengerCountFragment.Companion.newInstance(verb));
        }else{
            AuskunftManager.showNavigationWithTicket((Navigator) getActivity(),
                    false, TicketArguments.fromBundle(getArguments()));
        }
    }

    /**
     * Renders the current search results or shows a no-results error; in both cases logs the
     * search with the tracked parameters and resets them.
     */
    @Override
    public void onResult(String requestType) {
        // Verbindungen?
        if (AuskunftManager.getVerbindungen().size() == 0) {
            // The error title is the pending message taken from AuskunftManager, and the request
            // type goes in as the sub message.
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(requestType)
                    .setTitle(AuskunftManager.takePendingMessage())
                    .setMessage(getString(R.string.err_keine_Ergebnisse))
                    .build());
        } else {
            rebuildItems();
            setupViews();
        }
        // Takes the error text from ProcessDataHandler for the log.
        AnalyticsEvents.logSearchResults(requestType,
                ProcessDataHandler.takeErrorText(), trackingParams);
        // Reset so that a later result without a new request is not logged with old parameters.
        trackingParams = (new SearchParams.SearchParamsBuilder()).build();
    }

    /**
     * Handles the route header, continue, earlier and later buttons by view id.
     */
    @Override
    public void onClick(View v) {
        // Opens the screen that AuskunftManager creates for code 10, with this fragment's
        // arguments.
        if (v.getId() == R.id.start_ziel) {
            navigateTo(AuskunftManager.createFragmentWithArgs(
                    10, getArguments()));
        } else if (v.getId() == R.id.continue_btn) {
            // Wenn ein HappyHour-Ticket gesetzt ist, soll die Nachricht, sofern
            // vorhanden, angezeigt werden.
            AppConfig appConfig = AppConfig.getInstance(getActivity());
            // The info text is shown before ordering unless a known KVP region is active, the text
            // is blank, or the do-not-show flag is set.
            String infoMessage = appConfig.getTextBeforeBuyFromInfo();
            boolean doNotShowMsg = AppPrefs.getFlag("DO_NOT_SHOW_VBA_SOFORT");

            if (KvpRegion.isActiveKnownKvp() || StringUtils.isBlank(infoMessage) ||
                    doNotShowMsg){
                openTicketOrder();
            }else{
                // Test, ob Happy-Hour-Ticket gesetzt ist und nachricht speziell anzeigen
                int messageId = findHappyHourTicketId();
                // No happy hour message: the info text is shown with the same key as the flag read
                // above, and closing the dialog opens the order.
                if (messageId == -1) {
                    MessageDialogs.createMessageDialog(getActivity(),
                            getString(R.string.title_Informations),
                            infoMessage, "DO_NOT_SHOW_VBA_SOFORT",0,
                            new DefaultDialogListener() {
                                @Override
                                public void onDismiss() {
                                    openTicketOrder();
                                }
                            }, true);
                } else {
                    // A happy hour message is shown under a key built from its id, for example
                    // msg42, and closing it also opens the order.
                    MessageDialogs.createMessageDialog(getActivity(),
                            getString(R.string.title_Informations),
                            AppConfig.getMessageText(messageId),
                            "msg" + messageId,
                            new DefaultDialogListener() {
                                @Override
                                public void onDismiss(){
                                    openTicketOrder();
                                }
                            });
                }
            }
        } else if (v.getId() == R.id.btn_frueher) {
            // Verbindungsindex um eins runter
            AuskunftManager
                    .setVerbindungIndex(AuskunftManager.getVerbindungIndex() - 1);
            // Moving the index may leave the loaded range; the builder then clamps it and starts a
            // new search, and the list stays empty until its result arrives.
            rebuildItems();
            setupViews();
        } else if (v.getId() == R.id.btn_spaeter) {
            // Verbindungsindex um eins hoch
            AuskunftManager
                    .setVerbindungIndex(AuskunftManager.getVerbindungIndex() + 1);
            rebuildItems();
            setupViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the config only when the fragment is being recreated.
        if (savedInstanceState != null) {
            vbaConfig = (VbaConfig) savedInstanceState
                    .getSerializable("keyVbaConfig");
        }
    }

    /**
     * Inflates the connection layout; views are looked up later in setupViews and onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.screen_vba_verbindung, container, false);
    }

    /**
     * onItemClick: Info-, Vehicle- und Fussweg-Items anklickbar.
     * Wenn ein Item mit Infotext angeklickt wird, wird der Text in einem Dialog angezeigt.
     * Wenn ein Fussweg angeklickt wird, der Start- und Zielpunkt hat, wird die Route
     * in einer Kartenansicht angezeigt.
     * Wenn eine Vehicle-Zeile angeklickt wird, wird die Liste der Zwischenhalte
     * eingeblendet bzw. ausgeblendet.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        ConnectionItem item = null;
        // The item type depends on which adapter setupViews installed.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter instanceof ConnectionListAdapter) {
            item = ((ConnectionListAdapter) listAdapter).getItem(position);
        } else if (listAdapter instanceof VbaRouteAdapter) {
            item = ((VbaRouteAdapter) listAdapter).getItem(position);
        }

        // Any item with info text shows it; every row from both builders has a leg set, so the
        // walk test below can read its vehicle.
        if (item.infoText != null && item.infoText.length() != 0) {
            InfoDialogs.showInfoWithAction(getActivity(), item.infoText, null);
        } else if(item.teilstrecke.getVehicle().getTypeCode() == -1){

            // Route in Karte anzeigen
            if (item.teilstrecke.getStart().getLocation() != null
                    && item.teilstrecke.getZiel().getLocation() != null) {
                // A walk with both locations opens a route URL in a map view, or an offline error;
                // a walk without locations does nothing.
                if (ConnectionCheck.isOnline(getContext())) {
                    Intent mapsIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ServerUrls.ExternalLinks.getGoogleMapsRouteUrl(item.teilstrecke)));
                    startActivity(mapsIntent);
                } else {
                    ErrorDialogs.showNoInternet(getActivity());
                }
            }
        }else {
            // Only vehicle rows (type 2) toggle the stops; this row type comes only from the
            // detailed builder, whose adapter is the VbaRouteAdapter cast here.
            if (item.rowType == 2) {
                // Zwischenhalte ein/ausblenden
                Teilstrecke teilstrecke = item.teilstrecke;
                teilstrecke.showZwischenhalte(!teilstrecke.isShowZwischenhalte());
                VbaRouteAdapter rla;
                rla = (VbaRouteAdapter) listView.getAdapter();
                rla.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the header and route texts and then renders the cached results through onResult, with
     * no new download.
     */
    @Override
    public void onResume() {
        super.onResume();

        setHeaderTitle(getString(R.string.menu_VBA));

        // Start und Ziel in Titelzeile anzeigen
        Point start = AuskunftManager.getStartPointCopy();
        Point ziel = AuskunftManager.getZielPointCopy();

        TextView tv;

        tv = (TextView) findViewOf(R.id.tv_Start);
        tv.setText(start.getPointText());

        tv = (TextView) findViewOf(R.id.tv_Ziel);
        tv.setText(ziel.getPointText());

        // Passes the same request type that requestConnections uses.
        onResult("generic.AuskunftProzess");
    }

    /**
     * Reads the config from the arguments on each start, replacing any value onCreate restored.
     */
    @Override
    public void onStart() {
        super.onStart();

        vbaConfig = (VbaConfig) getArguments().getSerializable(
                "keyVbaConfig");
    }

    /**
     * Factory-Methode, um eine Instanz zu erzeugen.
     * 
     * @param vbaConfig VbaConfig-Objekt.
     * @return Fertige Instanz.
     */
    public static VbaConnectionFragment newInstance(VbaConfig vbaConfig) {
        // Stores the config under the key that onStart and onSaveInstanceState use.
        Bundle args = new Bundle();
        args.putSerializable("keyVbaConfig", vbaConfig);

        VbaConnectionFragment f = new VbaConnectionFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Erzeugt eine Bildschirmanzeigefaehige Beschreibung eines VBA-Fahrzeugs.
     * 
     * @param teilstrecke Zugehoerige Teilstrecke.
     * @param vehicle Entsprechendes Vehicle-Objekt.
     */
    public final String describeVehicle(Teilstrecke teilstrecke, Vehicle vehicle) {
        // Same walk rule as in buildSimpleItems, but always starting with the type text and with a
        // comma before the distance; example: Fussweg, duration 5, 312.7 m gives "Fussweg (5
        // <minutes text>, 312 m)".
        StringBuffer description = new StringBuffer();
        double distance = 0.0;
        // Typcode -1 = Fussweg
        if (vehicle.getTypeCode() == -1) {
            if (teilstrecke.getStart().getLocation() != null
                    && teilstrecke.getZiel().getLocation() != null) {
                distance = calculateDistance(teilstrecke);
            }

            description.append(vehicle.getTypeText());
            if (vehicle instanceof Fahrzeug) {
                description.append(" (");
                description.append(((Fahrzeug) vehicle).getDuration());
                description.append(" ");
                description.append(getString(R.string.relZeit_Minuten));
            }
            if (distance > 0) {
                // Truncates to whole metres and adds nothing when the distance is 0.
                description.append(", ").append((int) distance).append(" m");
            }
            if (vehicle instanceof Fahrzeug) {
                description.append(")");
            }
        } else {
            description.append(vehicle.getTypeText());
        }

        return description.toString();
    }

    /**
     * Returns the distance in metres between the start and end locations of the leg; callers check
     * that both locations are not null.
     */
    public final float calculateDistance(Teilstrecke teilstrecke) {
        // distanceBetween writes the distance into element 0 of this array.
        float[] result = new float[]{0};
        try {
            Location.distanceBetween(teilstrecke.getStart().getLocation().getLatitude(),
                    teilstrecke.getStart().getLocation().getLongitude(),teilstrecke.getZiel().getLocation().getLatitude(),
                    teilstrecke.getZiel().getLocation().getLongitude(),result);

        } catch (Exception ex) {
            // Any exception leaves a distance of 0, which callers treat as no distance.
            result[0] = 0;
        }
        return result[0];
    }

    /**
     * Fixed name for this screen.
     */
    @Override
    public String getScreenName() {
        return "VBAVerbindung";
    }
}
