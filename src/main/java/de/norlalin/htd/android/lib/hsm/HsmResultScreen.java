/*
 * Shows the result of a station query, either as a list of departures or, when no departures came
 * back but several candidate stops did, as a stop list to pick from. queryTimetableWithProgress
 * builds the request from the shared AuskunftManager state and starts a DownloadTask. onResult
 * then chooses the mode, fills results through loadDepartures or loadPoints, and renders them with
 * showResults. When any departure lies within an hour of now, a one-shot HsmRefreshTask is
 * scheduled 30 seconds ahead. Its query comes back through onResult and so schedules the next one,
 * until onPause or stopTimer ends the cycle.
 */
package de.norlalin.htd.android.lib.hsm;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ResultViewFragment;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;

/**
 * Serves as DownloadCallback for its own queries and as click listener for the header text, the
 * earlier, later and favorite buttons, and the list rows.
 */
public class HsmResultScreen extends ResultViewFragment implements DownloadCallback, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Rows for the SimpleAdapter. Each map's keys must match the from-keys used in showResults,
     * and the load methods replace this list instead of clearing it.
     */
    public ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
    public SearchParams trackingParams;
    /**
     * True when results hold departures. It selects the adapter and button visibility in
     * showResults and makes onItemClick ignore taps.
     */
    public boolean departuresMode = false;
    /**
     * Set by each query from its showSpinner flag. onProgress forwards messages only while it is
     * true, so timer refreshes run silently.
     */
    public boolean showProgress;
    public ListView resultList = null;
    public TextView statusText;
    /**
     * The pending refresh timer. stopTimer cancels and drops it before a new one is made, so this
     * field holds at most one.
     */
    public Timer refreshTimer = null;
    public HsmRefreshTask refreshTask = null;
    /**
     * Reset to true in onCreateView and cleared after the first refresh toast, so the hint appears
     * once per created view.
     */
    public boolean showHint = true;
    public ImageButton favButton = null;
    public Button earlierButton = null;
    public Button laterButton = null;

    /**
     * Turns AuskunftManager's departures into rows holding line, direction, date, time, a live
     * icon and a relative-time text. It counts departures less than 60 minutes before or after now
     * to decide whether auto-refresh is started.
     */
    public final void loadDepartures() {
        results = new ArrayList<HashMap<String, Object>>();
        int cnt = 0;
        for (AbfahrtEntry abfahrt : AuskunftManager.getAbfahrten()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("icon", abfahrt.getVehicle().getIcon());
            map.put("linie", abfahrt.getVehicle().getLine());
            map.put("typ", abfahrt.getVehicle().getTypeText());

            map.put("richtung", abfahrt.getVehicle().getDirection());

            // Date and time are formatted here, before the seconds are cleared below.
            Calendar ankunftCal = abfahrt.getDepartureTime();
            map.put("datum", DateUtil.formatDate(ankunftCal));
            map.put("uhrzeit", DateUtil.formatTimeOfDay(ankunftCal));
            if (abfahrt.isRealTime()) {
                map.put("live", R.drawable.live);
            } else {
                map.put("live", R.drawable.leer_live);
            }

            // Seconds and milliseconds are cleared on both calendars so the difference counts
            // clock minutes. For example, now 10:05:50 and departure 10:12:10 give -7 instead of
            // -6.
            Calendar aktuell = Calendar.getInstance();
            aktuell.set(Calendar.MILLISECOND, 0);
            aktuell.set(Calendar.SECOND, 0);

            ankunftCal.set(Calendar.MILLISECOND, 0);
            ankunftCal.set(Calendar.SECOND, 0);

            // Milliseconds are divided down to whole minutes. A positive value means the departure
            // has already passed and picks the Vor texts; a negative value picks the In texts.
            long diff = aktuell.getTimeInMillis() - ankunftCal.getTimeInMillis();
            diff = diff / (1000 * 60);
            String rel = "";
            // Only departures under an hour away in either direction get a relative text and count
            // toward cnt. All others get an empty string.
            if (Math.abs(diff) < 60) {
                cnt++;
                if (diff == 0) {
                    rel = getString(R.string.msg_Sofort);
                    // A localized text equal to "immediately" is shown as "now" instead.
                    if (rel.equals("immediately")) {
                        rel = "now";
                    }
                } else {
                    rel = "";
                    if (diff > 0) {
                        rel += "" + getString(R.string.relZeit_Vor_vorangestellt);
                    } else {
                        rel += "" + getString(R.string.relZeit_In_vorangestellt);
                    }
                    // The text is built as prefix, absolute minutes, the minutes word, then
                    // suffix. An empty prefix or suffix leaves outer spaces, which trim() removes
                    // below.
                    rel += " " + Math.abs(diff) + " " + getString(R.string.relZeit_Minuten) + " ";
                    if (diff > 0) {
                        rel += getString(R.string.relZeit_Vor_nachgestellt);
                    } else {
                        rel += getString(R.string.relZeit_In_nachgestellt);
                    }
                }
            }
            map.put("relZeit", rel.trim());

            results.add(map);
        }

        // automatische Wiederholung für Abfahrtentabellen erzeugen
        if (cnt != 0) {
            // Cancels any earlier timer before scheduling, so repeated results do not stack
            // timers.
            stopTimer();
            LogHelper.info("HSMResult", "startTimer");
            refreshTimer = new Timer("HSMUpdateTimer");
            Calendar tempCal = Calendar.getInstance();
            // The task fires once, 30 seconds from now. It repeats only because its query returns
            // through onResult to this method.
            tempCal.setTimeInMillis(tempCal.getTimeInMillis() + (30000L));

            refreshTask = new HsmRefreshTask();
            refreshTask.setScreen(this);
            refreshTimer.schedule(refreshTask, tempCal.getTime());

            if (showHint) {
                Toast.makeText(this.getActivity(), getString(R.string.hint_aktualisierung), Toast.LENGTH_SHORT).show();
                showHint = false;
            }
        }
    }

    /**
     * Lists candidate start points for the user to pick. Each point is saved to the database as it
     * is listed, and the Point itself is kept under "pObj" for onItemClick.
     */
    public final void loadPoints() {
        results = new ArrayList<HashMap<String, Object>>();
        departuresMode = false;
        for (Point point : AuskunftManager.getStartPoints()) {
            point.saveToDB();

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ort", point.getOrtText() == null ? "" : point.getOrtText());
            // A null or blank point name is shown as "..." so that row text is not empty.
            if (point.getPoint() != null && !StringUtils.isBlank(point.getPoint())) {
                map.put("point", point.getPoint());
            } else {
                map.put("point", "...");
            }

            map.put("pointtext", point.getPointText());

            map.put("typ", "" + point.getTyp());
            map.put("icon", point.getIcon());
            map.put("pObj", point);
            results.add(map);
        }
    }

    public final void showResults() {

        // The header shows the current start point, which onResult may have replaced with the
        // first returned point.
        Point point = AuskunftManager.getStartPointCopy();
        statusText.setText(point.getPointText());

        SimpleAdapter resultAdapter = null;
        if (departuresMode) {

            // Abfahrten anzeigen
            resultAdapter = new SimpleAdapter(getActivity(), results, R.layout.item_hsm, new String[]{"icon", "linie", "richtung",
                    "uhrzeit", "relZeit", "live"}, new int[]{R.id.imageView1, R.id.linieText, R.id.richtungText,
                    R.id.uhrzeitText, R.id.relZeitText, R.id.imageViewLive});
            earlierButton.setVisibility(Button.VISIBLE);
            laterButton.setVisibility(Button.VISIBLE);
            favButton.setVisibility(Button.VISIBLE);

        } else {

            //Beim HSM ist die Anzahl der Felder abhaengig von den Einstellungen
            AppConfig appConfig = AppConfig.getInstance(this.getActivity());
            // When the first HstMonItems entry has flag 2 set, point rows use a one-line layout
            // with icon and pointtext. Otherwise they show town and point name on two lines.
            if (appConfig.getHstMonItems()[0].hasFlag2()) {
                //Nur ein Feld
                resultAdapter = new SimpleAdapter(getActivity(), results, R.layout.htd_1zeile_mit_icon, new String[]{"icon",
                        "pointtext"}, new int[]{R.id.imageView1, R.id.text1});

            } else {
                //Zwei Felder
                resultAdapter = new SimpleAdapter(getActivity(), results, R.layout.htd_2zeilen_mit_icon, new String[]{"icon",
                        "ort", "point"}, new int[]{R.id.imageView1, R.id.text1, R.id.text2});
            }

            earlierButton.setVisibility(Button.GONE);
            laterButton.setVisibility(Button.GONE);
            favButton.setVisibility(Button.GONE);
        }

        // Panel two is the empty-state view, which onResult also shows after errors.
        if (results.isEmpty()) {
            showPanelTwo();
        } else {
            showPanelOne();
        }

        resultList.setAdapter(resultAdapter);
    }

    /**
     * Cancelling the timer discards its scheduled task. Both references are cleared so the next
     * loadDepartures starts fresh. With no timer set, the call only logs.
     */
    public final void stopTimer() {
        LogHelper.info("HSMResult", "stopTimer");
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        this.refreshTask = null;
    }

    @Override
    public void onResult(final String result) {

        // takePendingMessage is read once per result. A non-empty message sends the code into the
        // error branch, and no list is built.
        final String errorMessage = AuskunftManager.takePendingMessage();
        if (!TextUtils.isEmpty(errorMessage)) {
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(result)
                    .setTitle(errorMessage)
                    .setMessage(getString(R.string.err_keine_Ergebnisse))
                    .build());
            showPanelTwo();
        } else {

            //HSMResultScreen oder Elternview pruefen
            if (isVisible()) {
                List<Point> startPoints = AuskunftManager.getStartPoints();
                // No departures but more than one start point leads to the pick list. With one
                // start point or none, an error dialog is shown instead.
                if (AuskunftManager.getAbfahrten().size() == 0) {
                    departuresMode = false;
                    if (startPoints.size() > 1) {
                        loadPoints();
                        showResults();
                    } else {
                        ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                                .setContext(getActivity())
                                .setSubMessage(result)
                                .setTitle(errorMessage)
                                .setMessage(getString(R.string.err_keine_Ergebnisse))
                                .build());
                        showPanelTwo();
                    }
                } else {
                    // Use the first returned point as point of departure
                    if (startPoints.size() > 0) {
                        AuskunftManager.setStartPoint(startPoints.get(0));
                    }
                    departuresMode = true;
                    loadDepartures();
                    showResults();
                }
            }
        }

        // Logged for every result, whether failed, hidden or shown, with the params captured when
        // the query was built.
        AnalyticsEvents.logSearchResults(result, errorMessage, trackingParams);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
    }

    @Override
    public void onClick(View view) {

        // Earlier and later use the current departure list as paging anchors. Earlier moves the
        // query time to the first entry's previous time; later moves it to the last entry's
        // departure time. With an empty list the current time is queried again.
        List<AbfahrtEntry> abfahrtenList = AuskunftManager.getAbfahrten();

        if (view.getId() == R.id.btn_frueher) {
            // A NoSuchElementException in either paging branch ends the click without further
            // action.
            try {

                if (abfahrtenList.size() > 0) {
                    AbfahrtEntry earliestDeparture = abfahrtenList.get(0);
                    AuskunftManager.setCalendar(earliestDeparture.getPreviousTime());
                }

                queryTimetable(AuskunftManager.getStartPointCopy(), AuskunftManager.isArrival(), AuskunftManager.getCalendar());

            } catch (NoSuchElementException e) {
                // Keine Options mehr
            }
        } else if (view.getId() == R.id.btn_spaeter) {
            try {
                if (abfahrtenList.size() > 0) {
                    AbfahrtEntry lastDeparture = abfahrtenList.get(abfahrtenList.size() - 1);
                    AuskunftManager.setCalendar(lastDeparture.getDepartureTime());
                }

                queryTimetable(AuskunftManager.getStartPointCopy(), AuskunftManager.isArrival(), AuskunftManager.getCalendar());

            } catch (NoSuchElementException e) {
                // Keine Option mehr
            }
        } else if (view.getId() == R.id.tv_haltestelle) {
            // Opens the fragment that AuskunftManager creates for 20, passing this screen's
            // arguments.
            navigateTo(AuskunftManager.createFragmentWithArgs(20, getArguments()));
        } else if (view.getId() == R.id.hsm_fav_button) {
            // Favorit erzeugen
            KvpEntry item = AuskunftManager.createStartFavorite();
            if (item != null) {
                HandyTicketDatabase htddb = HandyTicketDatabase.getInstance(getActivity());
                // When storeFavorite returns true, the icon turns yellow and a toast confirms.
                // When it returns false, the favorite is looked up by id and deleted, and the
                // plain icon is restored.
                boolean setter = htddb.storeFavorite(item);
                if (setter) {
                    favButton.setImageResource(R.drawable.ic_fav_yellow);
                    Toast.makeText(this.getActivity(), getString(R.string.msg_HSMFavoritGespeichert), Toast.LENGTH_SHORT).show();
                } else {
                    favButton.setImageResource(R.drawable.ic_fav);
                    int id = htddb.findFavoriteId(item);
                    htddb.deleteFavoriteById(id);
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Recreating the view re-enables the one-time refresh hint.
        showHint = true;

        View view = inflater.inflate(R.layout.screen_hsm_result, container, false);

        statusText = (TextView) view.findViewById(R.id.tv_haltestelle);
        statusText.setOnClickListener(this);

        earlierButton = (Button) view.findViewById(R.id.btn_frueher);
        earlierButton.setOnClickListener(this);
        laterButton = (Button) view.findViewById(R.id.btn_spaeter);
        laterButton.setOnClickListener(this);

        // Abfahrten und FavoritenButton
        favButton = (ImageButton) view.findViewById(R.id.hsm_fav_button);
        favButton.setOnClickListener(this);

        resultList = (ListView) view.findViewById(R.id.lv_hsm_result);
        resultList.setOnItemClickListener(this);

        // Earlier and later paging stay disabled whenever AuskunftManager reports included
        // options.
        if (AuskunftManager.isIncludeOptions()) {
            earlierButton.setEnabled(false);
            laterButton.setEnabled(false);
        } else {
            earlierButton.setEnabled(true);
            laterButton.setEnabled(true);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only point rows react. The chosen Point receives the current PV from AuskunftManager,
        // becomes the start point, and is queried with the spinner.
        if (!departuresMode) {
            Point point = (Point) results.get(position).get("pObj");
            point.setPV(AuskunftManager.getPv());
            AuskunftManager.setStartPoint(point);
            queryTimetable(AuskunftManager.getStartPointCopy(), AuskunftManager.isArrival(), AuskunftManager.getCalendar());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer on pause keeps refreshes from querying while the fragment is off
        // screen. onResume queries again, and a fitting result restarts the timer.
        stopTimer();
    }

    @Override
    public void onProgress(String progressMessage) {
        if (showProgress) {
            super.onProgress(progressMessage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sets the arrival or departure title and re-runs the query, so coming back to
        // the screen reloads it.
        setHeaderTitle(getString(AuskunftManager.isArrival() ? R.string.title_Ankunft : R.string.title_Abfahrt));
        Point point = AuskunftManager.getStartPointCopy();
        statusText.setText(point.getPointText());
        queryTimetable(point, AuskunftManager.isArrival(), AuskunftManager.getCalendar());

        // This method only turns the favorite icon yellow when the start favorite already exists;
        // it does not reset it.
        KvpEntry favorite = AuskunftManager.createStartFavorite();
        if (favorite != null) {
            HandyTicketDatabase htddb = HandyTicketDatabase.getInstance(getActivity());
            if (htddb.existsFavorite(favorite)) {
                favButton.setImageResource(R.drawable.ic_fav_yellow);
            }
        }
    }

    public final void queryTimetable(Point pointParam, boolean isArrival, Calendar time) {
        queryTimetableWithProgress(pointParam, isArrival, time, true);
    }

    /**
     * Starts the station monitor request for the given point.
     *
     * @param pointParam  point of arrival or departure
     * @param departure   direction flag passed on to the query
     * @param time        requested time
     * @param showSpinner whether progress is shown
     */
    public void queryTimetableWithProgress(Point pointParam, boolean departure, Calendar time, boolean showSpinner) {

        // Recorded before the request so that onProgress for this download follows the caller's
        // choice.
        showProgress = showSpinner;

        // Posted to the UI thread because HsmRefreshTask calls this method from its timer thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() { showPanelZero(); }
        });

        DownloadTask downloadTask = new DownloadTask(this, "generic.HaltestellenMonitorProzess");

        AppConfig appConfig = AppConfig.getInstance(getActivity());
        // The same flag that picks the one-line layout in showResults is sent as noChange with the
        // query.
        boolean noAbfahrten = appConfig.getHstMonItems()[0].hasFlag2();

        HsmQuery query = new HsmQuery.Builder()
                .setText("hsm")
                .setStartPoint(pointParam)
                .setDepartureOnly(departure)
                .setTime(time)
                .setMode(1)
                .setNoChange(noAbfahrten)
                .build();

        AusknftProzessRequest request = AuskunftManager.createRequestFromParams(query);
        // Falls back to empty SearchParams when the request tracks none, so onResult logs with
        // non-null params.
        trackingParams = (request.getTrackedParams() == null)
                ? new SearchParams.SearchParamsBuilder().build()
                : request.getTrackedParams();

        // The response comes back through the DownloadCallback methods, onResult among them.
        downloadTask.execute(request.toString(), null, null);
    }

    @Override
    public String getScreenName() {
        return "HSMResult";
    }
}
