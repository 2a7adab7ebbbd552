/*
 * Base screen for entering and resolving a start or destination point; a subclass supplies the
 * LocationResolution, which sets mode, labels and flags, and the fragment shown once a point is
 * settled. Typing in the place (ort) or stop (hst) field schedules a delayed search() on the
 * main-thread handler, which starts a ResolvePointTask with this fragment as callback;
 * onPointsLoaded fills the list. A chosen point is stored in AuskunftManager as start (resolver
 * type 1) or destination (any other type); if the manager then reports it valid the fragment
 * finishes, otherwise sendRequest posts an XML request through a DownloadTask and onResult shows
 * the candidates or finishes on a single named hit. onCreate must create the resolver before any
 * view code runs, onStart seeds and saves the current point, and onResume binds fields and
 * listeners to it.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.HsmQuery;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.system.Refreshable;
import de.norlalin.htd.android.lib.task.PointsCallback;
import de.norlalin.htd.android.lib.task.ResolvePointTask;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PhoneNumberUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Generic fragment for handling input of points
 */
public abstract class PointSearchFragment extends BaseFragment implements View.OnKeyListener, DownloadCallback, PointSelectionListener, View.OnClickListener, TextWatcher, PointsCallback, ProgressCallback {

    public static final String TAG = PointSearchFragment.class.getSimpleName();
    /**
     * Debounce delay for autocomplete. It is static, so the value read from preferences in onStart
     * applies to every instance.
     */
    public static int autocompleteWaitMs = 1000;

    /**
     * Created in onCreate; nearly every other method reads it, so none may run before onCreate.
     */
    public LocationResolution resolver;

    // views
    public EditText ortInput = null;
    public EditText hstInput = null;
    public ImageButton typeButton;
    public RecyclerView resultList = null;
    public Button weiterButton = null;
    public View progressView;
    public View errorMessageView;

    /**
     * Entries currently shown in the list; copyPoints replaces this reference with a new Vector
     * each time results arrive.
     */
    public List<Point> points = new Vector<Point>();

    // point types: 1 = address, 2 = POI, 4 = stop, 6 = address/stop/POI
    public int pointType = 6;
    /**
     * Point being edited; onStart and onResume reload it from AuskunftManager, and the type button
     * changes it in place, so it must be non-null before a click.
     */
    public Point currentPoint = null;
    /**
     * Bound to the main looper so the delayed search runs on the UI thread, where it may touch the
     * input views.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled by sendRequest and consumed and reset by onResult, so each logged search carries the
     * parameters of its own request.
     */
    public SearchParams trackingParams;

    /**
     * One shared instance, so cancelPendingSearch can remove exactly the pending post before a new
     * one is scheduled.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            startSearch(PointSearchFragment.this);
        }
    };

    public static void startSearch(PointSearchFragment fragment) {
        fragment.search();
    }

    public static LocationResolution getResolver(PointSearchFragment fragment) {
        return fragment.resolver;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resolver must exist first because pointType and the initial list are both taken from
        // it.
        resolver = createResolver();
        pointType = resolver.getMode();
        points = resolver.getPoints();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_ortsaufl, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.zweifeld_eingabe, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.ortInput = (EditText) view.findViewById(R.id.inputOrt);
        this.hstInput = (EditText) view.findViewById(R.id.inputHst);
        typeButton = (ImageButton) view.findViewById(R.id.btnTypSelection);
        // The type switch appears only in expanded mode and the locate button only for a fixed
        // point; both still get this fragment as click listener.
        typeButton.setVisibility(resolver.isExpanded() ? View.VISIBLE : View.GONE);
        typeButton.setOnClickListener(this);

        View localizeButton = view.findViewById(R.id.btnLocalize);
        localizeButton.setVisibility(resolver.isFixedPoint() ? View.VISIBLE : View.GONE);
        localizeButton.setOnClickListener(this);
        this.weiterButton = (Button) findViewOf(R.id.btn_OA_Weiter);
        this.weiterButton.setOnClickListener(this);

        this.resultList = (RecyclerView) view.findViewById(R.id.point_listview);
        // Vertical, non-reversed layout so results run top to bottom.
        this.resultList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        progressView = findViewOf(R.id.point_list_progress);
        errorMessageView = findViewOf(R.id.point_list_error_message);
    }

    @Override
    public void onClick(View v) {
        // Cycles the point type: stop (4) goes to address (1), address to POI (2), POI to stop, or
        // to combined (6) when the resolver is reversed, and combined goes back to stop. Example,
        // not reversed: 4 → 1 → 2 → 4.
        if (v.getId() == R.id.btnTypSelection) {
            // switch to the next point type and pick its label
            int nextType = 2;
            int labelId;
            switch (pointType) {
                case 1:
                    labelId = R.string.lbl_poi;
                    break;
                case 2:
                    if (resolver.isReversed()) {
                        nextType = 6;
                        labelId = R.string.adr_hst_poi;
                    } else {
                        nextType = 4;
                        labelId = R.string.lbl_haltestelle;
                    }
                    break;
                case 4:
                    nextType = 1;
                    labelId = R.string.lbl_adresse;
                    break;
                default:
                    nextType = 4;
                    labelId = pointType == 6 ? R.string.lbl_haltestelle : 0;
                    break;
            }

            String typeName = getString(R.string.lbl_input) + " " + getString(labelId);

            // The toast naming the new type appears only while the stop field has text.
            if (hstInput.getText().toString().length() != 0) {
                Toast.makeText(getActivity(), typeName, Toast.LENGTH_SHORT).show();
            }

            // The stop text is cleared on the point and the new type saved to AuskunftManager, so
            // the choice survives a reload in onResume.
            currentPoint.setTyp(nextType);
            currentPoint.setPoint("");
            pointType = nextType;
            hstInput.setHint(getHintFor(currentPoint.getTyp()));
            typeButton.setImageResource(currentPoint.getIcon());
            savePoint(currentPoint);

            // Lists stored points for the current pv and new type, with empty text filters.
            List<Point> queryResult = HandyTicketDatabase.getInstance(getActivity()).getPoints(AuskunftManager.getPv(), "", "", pointType, AuskunftManager.getUsage());
            showPointList(copyPoints(queryResult));
        }
        // request the current point
        else if (v.getId() == R.id.btnLocalize) {
            // The host activity must implement LocationRequester; otherwise the cast throws
            // ClassCastException.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                LocationRequester locationRequester = ((LocationRequester) activity);
                locationRequester.requestLocation(new LocationFetcher.OnLocationReceived() {
                    @Override
                    public void onLocationReceived(Location location) {
                        if (location == null) {
                            ErrorDialogs.showNoGps(getActivity());
                        } else {
                            int pv = AuskunftManager.getPv();
                            Point point = new Point(location, pv);
                            // When time is ignored the location is resolved through a server
                            // request; otherwise it becomes the start (type 1) or destination
                            // directly and the result fragment is shown.
                            if (getResolver(PointSearchFragment.this).isIgnoreTime()) {
                                searchWithPoint(PointSearchFragment.this, point);
                            } else {
                                if (getResolver(PointSearchFragment.this).getType() == 1) {
                                    AuskunftManager.setStartPoint(point);
                                } else {
                                    AuskunftManager.setZielPoint(point);
                                }
                                finishWithResult();
                            }
                        }
                    }
                });
            }
        } else if (v.getId() == R.id.btn_OA_Weiter) {
            submitInput();
        }
    }

    public static void searchWithPoint(final PointSearchFragment fragment, Point point) {
        fragment.sendRequest(point);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // Only key-down of Enter or Search counts, so key-up events are not consumed.
        boolean enterPressed = (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) || (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SEARCH);

        // In the stop field a search needs place text first; the place field triggers a search
        // only in complete mode, where it holds the whole point.
        if (enterPressed && v.getId() == R.id.inputHst) {
            Point newPoint = collectPoint();
            String orttext = newPoint.getOrtText();
            if (StringUtils.isValid(orttext)) {
                search();
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
            }
        }

        if (resolver.isComplete() && enterPressed && v.getId() == R.id.inputOrt) {
            Point newPoint = collectPoint();
            String pointText = newPoint.getPointText();
            if (StringUtils.isValid(pointText)) {
                search();
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
            }
        }

        return enterPressed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets first chance; the Weiter item is handled only when it declined.
        boolean returnCode = super.onOptionsItemSelected(item); // let superclass check for other cases

        if (!returnCode && item.getItemId() == R.id.menu_item_Weiter) {
            submitInput();
            return true;
        }

        return returnCode;
    }

    public final boolean canSearch() {
        // More than one character is needed: "Ab" passes, "A" does not.
        boolean isOrt = (ortInput.getText().length() > 1);
        boolean isPoint = false;

        // In complete or valid mode only the place field matters; otherwise both fields need at
        // least two characters.
        if (resolver.isComplete() || resolver.isValid()) {
            isPoint = isOrt;
        } else {
            isPoint = (hstInput.getText().length() > 1) && isOrt;
        }

        return isPoint;
    }

    /**
     * Type 1 gives the stored start, type 2 the stored destination, anything else a new empty
     * point; callers also handle a null result.
     */
    public final Point getPointForType(int type) {
        switch (type) {
            case 1:
                return AuskunftManager.getStartPointCopy();
            case 2:
                return AuskunftManager.getZielPointCopy();
            default:
                return new Point();
        }
    }

    /**
     * Returns the active AuthorityId
     */
    public final int getAuthorityId() {
        // Reads an integer from the application's manifest meta-data; a missing key, a null bundle
        // or any lookup failure yields 0.
        try {
            Context context = ConnectorRouter.getAppContext();
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            if (bundle.containsKey("AuskunftssystemVerantwortlicher")) {
                return bundle.getInt("AuskunftssystemVerantwortlicher");
            }
        } catch (Exception ex) {
            LogHelper.errorWithThrowable(TAG, "getASV: ", ex);
        }
        return 0;
    }

    /**
     * Checks if a valid point is contained in the search fields and performs a search if possible
     */
    public final void search() {
        if (canSearch()) {
            // The progress view is shown before the task starts; canSearch failing hides it
            // instead.
            onProgress("");
            Point enteredPoint = collectPoint();

            int pv = AuskunftManager.getPv();
            // The entered point carries the current pv so resolution uses the active network.
            enteredPoint.setPV(pv);

            // The SM_SEARCH argument is optional and defaults to false when arguments are absent.
            boolean smSearch = getArguments() != null && getArguments().getBoolean("SM_SEARCH", false);
            new ResolvePointTask(this, resolver.isSearchNearby(), enteredPoint, getActiveKvp(), getAuthorityId(), smSearch).execute((String[]) null);
        } else {
            hideProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The point is reloaded on each resume so changes made on other screens show up.
        Point holdPoint = getPointForType(resolver.getType());
        currentPoint = holdPoint;

        boolean isEmpty = (holdPoint == null || holdPoint.isEmpty());

        // An empty point becomes combined type 6 in reversed, non-expanded mode, leaving pointType
        // alone; otherwise it becomes a stop and pointType follows.
        if (resolver.isReversed() && !resolver.isExpanded()) {
            if (isEmpty) {
                currentPoint = new Point();
                currentPoint.setTyp(6);
            }
        } else if (isEmpty) {
            currentPoint = new Point();
            pointType = 4;
            currentPoint.setTyp(4);
        }

        // In complete mode one field holds the whole point text, the stop field is hidden and the
        // keyboard shows a search action.
        if (resolver.isComplete()) {
            hstInput.setVisibility(View.GONE);

            setOrtText(currentPoint.getPointText());
            ortInput.setHint(resolver.getLabel());
            ortInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            ortInput.setOnKeyListener(this);
            // Removing the watcher before adding it keeps repeated resumes from registering it
            // more than once.
            ortInput.removeTextChangedListener(this);
            ortInput.addTextChangedListener(this);
        } else {
            setOrtText(currentPoint.getOrtText());
            ortInput.setHint(resolver.getLabel());
            ortInput.setOnKeyListener(this);
            ortInput.removeTextChangedListener(this);
            ortInput.addTextChangedListener(this);

            hstInput.setHint(getHintFor(currentPoint.getTyp()));
            setHstText(currentPoint.getPoint());
            hstInput.setOnKeyListener(this);
            hstInput.removeTextChangedListener(this);
            hstInput.addTextChangedListener(this);
            hstInput.setVisibility(View.VISIBLE);
        }
        typeButton.setImageResource(currentPoint.getIcon());

        FragmentActivity activity = getActivity();
        if (activity != null) {
            List<Point> shownPoints = points;
            // With no current results the list falls back to stored points, of every type (6) in
            // expanded mode.
            if (shownPoints.size() == 0) {
                shownPoints = copyPoints(HandyTicketDatabase.getInstance(activity).getPoints(AuskunftManager.getPv(), "", "", resolver.isExpanded() ? 6 : pointType, AuskunftManager.getUsage()));
            }
            showPointList(shownPoints);
            setHeaderTitle(resolver.getText());
            registerForContextMenu(resultList);
        }
    }

    /**
     * Returns the hint text for the hst field depending on the point type
     */
    public final String getHintFor(int type) {
        // The resolver code is the hint for any type not listed, such as 3.
        String hint = resolver.getCode();

        switch (type) {
            case 1:
                hint = resolver.getDistrict();
                break;
            case 2:
                hint = resolver.getOrigin();
                break;
            case 4:
                hint = resolver.getPlace();
                break;
            case 6:
                hint = getString(R.string.adr_hst_poi);
                break;
            default:
                break;
        }
        return hint;
    }


    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences shared = AppPrefs.getPreferences();
        // The active kvp selects which saved default place applies; 0 is used when none is stored.
        int activeKvp = shared.getInt("ACTIVE_KVP", 0);

        // getInt throws if the value was stored under another type, in which case the 1000 ms
        // default is used.
        try {
            autocompleteWaitMs = shared.getInt("AUTOCOMPLETE_WAIT_TIME", 1000);
        } catch (Exception e) {
            autocompleteWaitMs = 1000;
        }

        currentPoint = getPointForType(resolver.getType());
        // A point with no place text gets the saved default place for the active kvp and is then
        // written back to AuskunftManager.
        if (StringUtils.isBlank(currentPoint.getOrtText())) {
            currentPoint.setOrtText(shared.getString(PhoneNumberUtil.padNumber(activeKvp, 5) + "_DEFAULT_LOC", ""));
        }

        savePoint(currentPoint);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The Refreshable is notified only when one is available.
        Refreshable refreshable = getRefreshable();
        if (refreshable != null) {
            refreshable.refresh();
        }
    }

    /**
     * Updates the fields based on the selected point
     */
    public final Point bindPoint(Point newPoint) {
        // In complete mode the whole point text goes into the place field; otherwise the place
        // field and, if the point has one, the stop text are set.
        if (resolver.isComplete()) {
            setOrtText(newPoint.getPointText());
        } else {
            if (ortInput != null) {
                // The watcher is detached while the text is set in code so filling the field does
                // not start an autocomplete search.
                ortInput.removeTextChangedListener(this);
                setOrtText(newPoint.getOrtText());
                ortInput.addTextChangedListener(this);
            }

            if (!StringUtils.isBlank(newPoint.getPoint())) {
                hstInput.removeTextChangedListener(this);
                setHstText(newPoint.getPoint());
                hstInput.addTextChangedListener(this);
            } else {
                // A point without stop text takes what is in the stop field, so the returned point
                // keeps the user's input.
                newPoint.setPoint(hstInput.getText().toString());
            }
        }

        return newPoint;
    }

    public final void setHstText(String point) {
        // The tag equal to the text marks the change as made in code; afterTextChanged compares
        // against it and then clears it.
        hstInput.setTag(point);
        hstInput.setText(point);
    }

    public final void setOrtText(String ortText) {
        ortInput.setTag(ortText);
        ortInput.setText(ortText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The favorite-loaded flag follows complete mode, in which a whole point is entered in one
        // field.
        AuskunftManager.setFavoriteLoaded(resolver.isComplete());
    }

    /**
     * Create the point, which matches the current input
     */
    @NonNull
    public final Point collectPoint() {
        // Starts from the stored point for this side, or a new one, and overwrites its place and
        // stop text with the field contents.
        Point point = getPointForType(resolver.getType());

        Point newPoint = point;
        if (newPoint == null) {
            newPoint = new Point();
        }

        newPoint.setOrtText(ortInput == null ? "" : ortInput.getText().toString());
        newPoint.setPoint(hstInput.getText().toString());

        // We change the point => reset extID:
        if (point != null) {
            newPoint.setExtId(null);
        }

        // Combined type 6 leaves the point's own type untouched; any specific type overrides it.
        if (pointType != 6) {
            newPoint.setTyp(pointType);
        }

        return newPoint;
    }

    /**
     * Complete mode needs whole point text, otherwise place text; each failure shows its own toast
     * instead of searching.
     */
    public final void submitInput() {
        Point point = collectPoint();

        if (resolver.isComplete()) {
            if (StringUtils.isValid(point.getPointText())) {
                search();
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (StringUtils.isValid(point.getOrtText())) {
                search();
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        LogHelper.debug(TAG, "afterTextChanged: " + s);

        // The same watcher serves both fields, so text equal to either tag is treated as set in
        // code. Example: setOrtText("Bonn") sets tag "Bonn", the resulting callback matches it and
        // only clears the tags, so the next real edit counts.
        boolean hasChanged = s != null && !s.toString().equals(ortInput.getTag()) && !s.toString().equals(hstInput.getTag());
        if (hasChanged) {
            cancelPendingSearch();

            // Each change cancels the pending search; text under three characters only hides
            // progress, longer text invalidates the stored point and restarts the timer. Example:
            // "Ber" at 0 ms and "Berl" at 400 ms give one search at 1400 ms.
            if (StringUtils.isBlank(s.toString()) || s.toString().length() < 3) {
                hideProgress();
            } else {
                syncHsmMode();
                handler.postDelayed(searchRunnable, autocompleteWaitMs);
            }
        } else {
            hstInput.setTag(null);
            ortInput.setTag(null);
        }
    }

    /**
     * Hides the list and error message and shows the progress view while a request runs.
     */
    public final void showResults() {
        resultList.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        errorMessageView.setVisibility(View.GONE);
    }

    public final void cancelPendingSearch() {
        handler.removeCallbacks(searchRunnable);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // Restores the list but leaves the error view as it is; onPointsLoaded sets that
        // separately.
        resultList.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Typing invalidates the stored point of this side: start for type 1, destination for type 2,
     * nothing for other types.
     */
    public final void syncHsmMode() {
        switch (resolver.getType()) {
            case 2:
                AuskunftManager.resetZielPoint();
                break;
            case 1:
                AuskunftManager.resetStartPoint();
                break;
        }
    }

    public void finishWithResult() {
        super.navigateTo(createResultFragment());
    }

    public abstract Fragment createResultFragment();

    public void removeCurrentPoint() {
        // Removes at most one entry, the first equal to the stored start point.
        Iterator<Point> iterator = points.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(AuskunftManager.getStartPointCopy())) {
                iterator.remove();
                break;
            }
        }
    }

    public abstract LocationResolution createResolver();

    @Override
    public void onPointSelected(Point point) {
        // A null point is passed on without a pv.
        if (point != null) {
            point.setPV(AuskunftManager.getPv());
        }

        // The point is stored first; if AuskunftManager then reports it valid the screen finishes,
        // otherwise it is resolved by a server request.
        if (resolver.getType() == 1) {
            AuskunftManager.setStartPoint(point, resolver);

            if (AuskunftManager.isStartValid()) {
                checkAndFinish(bindPoint(point));
            } else {
                sendRequest(bindPoint(point));
            }
        } else {
            AuskunftManager.setZielPoint(point, resolver);

            if (AuskunftManager.isZielValid()) {
                checkAndFinish(bindPoint(point));
            } else {
                sendRequest(bindPoint(point));
            }
        }
    }

    public final void checkAndFinish(Point point) {
        // Finishes only when the point text has a non-whitespace character; "  " keeps the screen
        // open.
        if (point.getPointText().replaceAll("\\s+", "").length() != 0) {
            finishWithResult();
        }
    }


    @Override
    public void onPointUpdated(Point point) {
        bindPoint(point);
        // Shows Weiter so the user can confirm the updated point.
        weiterButton.setVisibility(View.VISIBLE);
    }

    public final void savePoint(Point point) {
        // Any resolver type other than 1 is treated as the destination.
        if (resolver.getType() == 1) {
            AuskunftManager.setStartPoint(point);
        } else {
            AuskunftManager.setZielPoint(point);
        }
    }

    /**
     * Sends a request.
     */
    public final void sendRequest(Point point) {
        // A visible but empty stop field means nothing to resolve, so no request is sent.
        if (hstInput.getVisibility() == View.VISIBLE && StringUtils.isBlank(hstInput.getText().toString())) {
            return;
        }

        // A type-3 point in nearby mode uses the stop monitor process; all other cases use the
        // generic information process.
        boolean monitorSearch = point.getTyp() == 3 && resolver.isSearchNearby();
        String prozessname = monitorSearch ? "generic.HaltestellenMonitorProzess" : "generic.AuskunftProzess";
        DownloadTask downloader = new DownloadTask(this, prozessname);

        int typ = resolveTyp(point, monitorSearch);
        // Combined type 6 is sent as a stop. Example: reversed mode turns a POI (2) into 6, which
        // is sent as 4; a monitor search keeps type 3.
        point.setTyp(typ == 6 ? 4 : typ);
        if (resolver.isSearchNearby()) {
            AuskunftManager.setAddDummyFields(false);
        }

        HsmQuery query = new HsmQuery.Builder()
                .setText(getInputMode())
                .setStartPoint(point)
                .setMode(resolver.getType())
                .setNoChange(resolver.isComplete())
                .setIncludeMeans(resolver.isOnlyOrigin())
                .setResolver(resolver)
                .build();

        AusknftProzessRequest hsmRequest = AuskunftManager.createRequestFromParams(query);

        // The request's tracked parameters are kept, or empty ones built, so onResult always has
        // something to log.
        trackingParams = hsmRequest.getTrackedParams() == null ? new SearchParams.SearchParamsBuilder().build() : hsmRequest.getTrackedParams();
        String xmlCode = hsmRequest.toString();

        boolean smSearch = getArguments() != null && getArguments().getBoolean("SM_SEARCH", false);
        // The SM search flag goes in front of the request XML.
        String smParam = smSearch ? "<smSearch>true</smSearch>" : "";
        downloader.execute(smParam + xmlCode, null, null);
        showResults();
    }

    @Override
    public void onResult(String result) {
        // A non-empty pending message means the request failed; an empty one means the side's
        // result list is valid.
        String resultMessage = AuskunftManager.takePendingMessage();

        if (resultMessage.length() == 0) {
            List<Point> findings;

            if (resolver.getType() == 1) {
                findings = AuskunftManager.getStartPoints();
            } else {
                findings = AuskunftManager.getZielPoints();
            }

            int number = findings.size();
            List<Point> resultPoints = copyPoints(findings);
            switch (number) {
                case 0:
                    ErrorDialogModel error = new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(getActivity())
                            .setSubMessage(result)
                            .setTitle(resultMessage)
                            .setMessage(getString(R.string.err_keine_Ergebnisse))
                            .build();
                    ErrorDialogs.showError(error);
                    break;
                case 1:
                    // A single hit with non-blank text finishes at once; a blank single hit is
                    // listed so the user can pick or retype.
                    if (findings.get(0).getPointText().replaceAll("\\s+", "").length() != 0) {
                        finishWithResult();
                    } else {
                        showPointList(resultPoints);
                    }
                    break;
                default:
                    showPointList(resultPoints);
                    break;
            }
        } else {
            LogHelper.error(TAG, resultMessage);
            ErrorDialogModel.ErrorDialogBuilder builder = new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
                    .setSubMessage(result).setTitle(resultMessage);
            // On the destination side in complete mode with no valid start, the user is asked to
            // set the start first.
            boolean showKeinStart = resolver.isComplete() && !AuskunftManager.isStartValid() && resolver.getType() == 2;
            if (showKeinStart) {
                ErrorDialogs.showError(builder.setMessage(getString(R.string.err_bitte_erst_start)).build());
            } else {
                ErrorDialogs.showError(builder.setMessage(getString(R.string.err_keine_Ergebnisse)).build());
            }
        }

        AnalyticsEvents.logSearchResults(result, resultMessage, trackingParams);
        // Parameters are reset after logging so a later search does not reuse them.
        trackingParams = new SearchParams.SearchParamsBuilder().build();
    }

    public final void showPointList(List<Point> ortVector) {
        // The list view exists only after onViewCreated; earlier calls are logged and ignored.
        if (resultList == null) {
            LogHelper.error(TAG, "finalizeList - m_list is null ");
            return;
        }

        if (!ortVector.isEmpty()) {
            // A non-empty list hides the error message; an empty one leaves it unchanged.
            errorMessageView.setVisibility(View.GONE);
        }

        if (getContext() != null) {
            resultList.setAdapter(new PointListAdapter(ortVector, this));
            // Weiter is shown only when the list is empty, offering manual submission instead of a
            // pick.
            weiterButton.setVisibility(resultList.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public final String getInputMode() {
        // The mode text sent with the query: "ort" for origin only, else "hsm" when time is
        // ignored, else "vba".
        if (resolver.isOnlyOrigin()) {
            return "ort";
        }

        return resolver.isIgnoreTime() ? "hsm" : "vba";
    }

    public final int resolveTyp(Point point, boolean monitorSearch) {
        // Monitor searches keep the point's type; otherwise reversed mode forces 6 and expanded
        // mode uses the selected pointType.
        int typ = point.getTyp();
        if (!monitorSearch) {
            if (resolver.isReversed())
                typ = 6;
            else if (resolver.isExpanded())
                typ = pointType;
        }
        return typ;
    }

    @NonNull
    public final List<Point> copyPoints(List<Point> pointList) {
        // The old list is cleared and a new Vector with the given entries becomes the shown list
        // and the return value.
        points.clear();
        points = new Vector<Point>(pointList);
        return points;
    }

    @Override
    public void onProgress(String message) {
        // The message is ignored; any progress event just shows the progress view.
        showResults();
    }

    @Override
    public void onPointsLoaded(Vector<Point> points) {
        List<Point> resultPoints = copyPoints(points);
        resultList.setAdapter(new PointListAdapter(resultPoints, this));

        hideProgress();
        // The error message appears only when the task returned no points.
        errorMessageView.setVisibility(resultList.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
