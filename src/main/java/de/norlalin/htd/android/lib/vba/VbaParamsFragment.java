/*
 * Builds the screen where a journey inquiry is set up: start, destination, date/time and
 * departure-or-arrival mode. It also lists past inquiries from the database. Start and destination
 * taps open fragments that AuskunftManager creates for 11 and 12, and the search button opens the
 * one for 14. Points, mode, calendar and validity live in AuskunftManager's static state, which
 * onResume copies back into the fields. History rows come from historyItems, whose indices match
 * the list positions used by the click, long-click and popup handlers. onCreateView must run
 * first, because every other method uses the view fields it assigns.
 */
package de.norlalin.htd.android.lib.vba;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.XmlRecord;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopupDialogs;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class VbaParamsFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, CalendarCallback {

    /**
     * Row index stored by onItemLongClick and read later by handleMenuChoice when the popup
     * returns, so it must still match historyItems at that point.
     */
    public int selectedPosition;
    /**
     * Read together with smFeatureContainer in isSmSearchEnabled.
     */
    public SwitchCompat smSearchToggle;
    public View smFeatureContainer;
    public TextView startEditText = null;
    public TextView destinationEditText = null;
    public TextView timeEditText = null;
    public ImageButton searchButton = null;
    public ImageButton shuffleButton = null;
    public ListView historyList = null;
    public View timeButtonsContainer = null;
    public Button departureButton = null;
    public Button arrivalButton = null;

    /**
     * One map per shown inquiry, in list-row order; the "anfrage" entry holds the XmlRecord that
     * selectRoute and deleteHistoryEntry read back by position.
     */
    public ArrayList<HashMap<String, Object>> historyItems = new ArrayList<>();

    /**
     * Refresh the history listview
     */
    public final void refreshHistory() {
        // Loads the stored inquiries for the active kvp; the literal 2 is passed through as given.
        Collection<XmlRecord> itemEntries = HandyTicketDatabase.getInstance(getActivity()).getInquiries(AuskunftManager.getActiveKvp(), 2);
        // A new list is assigned and the adapter below is rebuilt around it, so historyItems
        // indices and list positions stay in step.
        historyItems = new ArrayList<>();

        for (XmlRecord entry : itemEntries) {
            HashMap<String, Object> hashMap = new HashMap<>();
            Point[] route = entry.parseRoute();

            // Records whose route parses to null are skipped, so a row index can differ from the
            // record's place in itemEntries.
            if (route != null) {
                // route[0] is the start and route[1] the destination; a null point leaves its two
                // keys out of the map.
                Point p = route[0];
                if (p != null) {
                    hashMap.put("iconStart", p.getIcon()); //$NON-NLS-1$
                    hashMap.put("start", p.getPointText()); //$NON-NLS-1$
                }

                p = route[1];
                if (p != null) {
                    hashMap.put("iconZiel", p.getIcon()); //$NON-NLS-1$
                    hashMap.put("ziel", p.getPointText()); //$NON-NLS-1$
                }

                hashMap.put("anfrage", entry); //$NON-NLS-1$

                historyItems.add(hashMap);
            }
        }
        // The keys and view ids pair by position: start to textStart, iconStart to imageStart,
        // ziel to textZiel, iconZiel to imageZiel.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                historyItems,
                R.layout.vba_history_listitem, new String[]{
                "start",//$NON-NLS-1$
                "iconStart", //$NON-NLS-1$
                "ziel", //$NON-NLS-1$
                "iconZiel"},//$NON-NLS-1$
                new int[]{
                        R.id.textStart,
                        R.id.imageStart,
                        R.id.textZiel,
                        R.id.imageZiel});
        historyList.setAdapter(adapter);
    }

    /**
     * handleMenuChoice compares the chosen label against these same two string resources, so the
     * texts must stay identical on both sides.
     */
    public final List<PopupItem> buildHistoryMenuItems() {
        List<PopupItem> value = new ArrayList<>();
        value.add(new PopupItem(getString(R.string.polish_command_select)));
        value.add(new PopupItem(getString(R.string.polish_command_delete)));
        return value;
    }

    public final boolean isSmSearchEnabled() {
        // A hidden container counts as off even when the saved preference and the toggle are on.
        return smFeatureContainer.getVisibility() == View.VISIBLE && smSearchToggle.isChecked();
    }

    /**
     * Clears both the displayed texts and the points held in AuskunftManager, so the search cannot
     * reuse points chosen in the other mode.
     */
    public final void clearFields() {
        startEditText.setText("");
        destinationEditText.setText("");
        AuskunftManager.resetStartPoint();
        AuskunftManager.resetZielPoint();
    }

    /**
     * Aktualisiert den Button zum setzen Abfahrt oder Ankunftzeit
     **/
    public final void updateTimeButtons() {
        // Exactly one of the two buttons is enabled; the disabled one marks the active mode. Both
        // are made non-clickable in onCreateView, so changes come from taps on
        // timeButtonsContainer.
        if (AuskunftManager.isArrival()) {
            arrivalButton.setEnabled(false);
            departureButton.setEnabled(true);
        } else {
            arrivalButton.setEnabled(true);
            departureButton.setEnabled(false);
        }
    }

    public final boolean isCurrentLocation(Point point) {
        // A point counts as the current location only when it is a GPS point and its text equals
        // the localized current-location label.
        return point != null &&
                point.isGps() &&
                point.getPointText().compareTo(
                        getString(R.string.aktueller_Ort)) == 0;
    }

    public final void deleteHistoryEntry(int position) {
        XmlRecord entry = (XmlRecord) historyItems.get(
                position).get("anfrage"); //$NON-NLS-1$
        // Deletes only the database row; handleMenuChoice calls refreshHistory afterwards so the
        // list and historyItems drop it too.
        HandyTicketDatabase.getInstance(getActivity()).deleteInquiry(entry);
    }

    public final void selectHistoryEntry(int position) {
        // A null callback means the route is only filled into the fields and no search starts.
        selectRoute(position, null);
    }

    public final void handleMenuChoice(String result) {
        // result is the label text shown in the popup, not an id.
        if (getString(R.string.polish_command_select).equals(result)) {
            selectHistoryEntry(selectedPosition);
        } else if (getString(R.string.polish_command_delete).equals(result)) {
            deleteHistoryEntry(selectedPosition);
            refreshHistory();
        }
    }

    @Override
    public void onClick(View view) {
        BaseFragment sendView = null;

        // When arguments exist, that same Bundle is changed and passed on, so the flags set below
        // remain in the fragment's arguments for later clicks.
        final Bundle args = (getArguments() != null) ? getArguments() : new Bundle();

        if (view == startEditText) {
            if (isSmSearchEnabled()) {
                // The flag is removed when SM search is off, so a value left from an earlier click
                // is not passed to the next search fragment.
                args.putBoolean("SM_SEARCH", true);
            } else {
                args.remove("SM_SEARCH");
            }
            sendView = AuskunftManager.createFragmentWithArgs(11, args);
        } else if (view == destinationEditText) {
            if (isSmSearchEnabled()) {
                args.putBoolean("SM_SEARCH", true);
            } else {
                args.remove("SM_SEARCH");
            }
            sendView = AuskunftManager.createFragmentWithArgs(12, args);
        } else if (view == timeButtonsContainer) {
            // Flips between arrival and departure and then redraws the two mode buttons.
            boolean enabled = !AuskunftManager.isArrival();
            AuskunftManager.setArrival(enabled);
            updateTimeButtons();
        } else if (view == shuffleButton) {
            AuskunftManager.swapStartAndZiel();
            // Shows the texts of the points after the swap, read back from the manager.
            startEditText.setText(AuskunftManager.getStartPointCopy().getPointText());
            destinationEditText.setText(AuskunftManager.getZielPointCopy().getPointText());
        } else if (view == timeEditText) {
            int dateTimeItem;

            // The dialog gets 4 in arrival mode and 3 otherwise; the chosen date comes back
            // through onDateSelected.
            if (AuskunftManager.isArrival())
                dateTimeItem = 4;
            else
                dateTimeItem = 3;

            DateDialogs.showDateDialog(getActivity(), dateTimeItem, this);
        } else if (view == searchButton) {
            // With an invalid start or destination the tap does nothing and no navigation happens.
            if (AuskunftManager.isStartValid() && AuskunftManager.isZielValid()) {
                AuskunftManager.clearVerbindungen();
                if (isSmSearchEnabled()) {
                    args.putInt("smPassengerCount", 1);
                }
                sendView = AuskunftManager.createFragmentWithArgs(14, args);

                // The route is saved after the result fragment is created and before navigation
                // below.
                AuskunftManager.saveRouteToDb();
            }
        }

        // Only the start, destination and search branches set sendView; the other branches just
        // update this screen.
        if (sendView != null)
            navigateTo(sendView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(de.norlalin.htd.android.lib.R.menu.main_menu_cfg, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(de.norlalin.htd.android.lib.R.layout.screen_vba_params_with_toggle,
                container, false);

        startEditText = (TextView) view
                .findViewById(de.norlalin.htd.android.lib.R.id.vba_start_edittext);
        destinationEditText = (TextView) view
                .findViewById(de.norlalin.htd.android.lib.R.id.vba_destination_edittext);
        timeButtonsContainer = view
                .findViewById(de.norlalin.htd.android.lib.R.id.screen_vba_params_time_buttons);
        departureButton = (Button) view
                .findViewById(de.norlalin.htd.android.lib.R.id.screen_vba_params_time_button_abfahrt);
        // A non-clickable child does not take the tap, so touches on either button reach
        // timeButtonsContainer's click listener.
        departureButton.setClickable(false);
        arrivalButton = (Button) view
                .findViewById(de.norlalin.htd.android.lib.R.id.screen_vba_params_time_button_ankunft);
        arrivalButton.setClickable(false);
        timeEditText = (TextView) view
                .findViewById(de.norlalin.htd.android.lib.R.id.vba_time_edittext);
        searchButton = (ImageButton) view
                .findViewById(de.norlalin.htd.android.lib.R.id.vba_suche_button);
        shuffleButton = (ImageButton) view
                .findViewById(de.norlalin.htd.android.lib.R.id.vba_shuffle);
        historyList = (ListView) view.findViewById(R.id.lv_ausk_history);
        // The preference is read and applied before the change listener is attached, so setChecked
        // below does not trigger clearFields.
        boolean smSearchEnabled = AppPrefs.isSmSearchEnabled();
        smFeatureContainer = view.findViewById(R.id.container_sm_feature);
        smFeatureContainer.setVisibility(
                ProcessDataHandler.getOrganisationFeatures().isSmSearchAvailable() ? View.VISIBLE : View.GONE);
        smSearchToggle = (SwitchCompat) view.findViewById(R.id.toggle_sm_search);
        smSearchToggle.setChecked(smSearchEnabled);

        smSearchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle change clears the chosen points, saves the new state, and shows the
                // hint only when the toggle is switched on.
                clearFields();
                AppPrefs.setSmSearchEnabled(isChecked);
                if (isChecked) {
                    InfoDialogs.showInfoWithAction(
                            getContext(),
                            getString(R.string.msg_hint_sm_toggle),
                            null);
                }
            }
        });

        view.findViewById(R.id.image_sm_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialogs.SachsenInfoDialogs.showSachsenInfo(getContext());
            }
        });

        startEditText.setOnClickListener(this);
        // Focus listeners send focus gains to onClick, so moving focus into a field opens the same
        // screen as tapping it.
        startEditText.setOnFocusChangeListener(this);
        destinationEditText.setOnClickListener(this);
        destinationEditText.setOnFocusChangeListener(this);
        searchButton.setOnClickListener(this);
        searchButton.setOnFocusChangeListener(this);
        timeButtonsContainer.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        timeEditText.setOnClickListener(this);
        timeEditText.setOnFocusChangeListener(this);
        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);

        // Sets the initial mode-button state from the manager before the view is shown.
        updateTimeButtons();

        return view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        LogHelper.debug("VBAParams", "onFocusChange: " + v.getId() + " / " + hasFocus);
        // Only gaining focus counts; searchButton also reports focus here but has no branch, so
        // its focus changes do nothing.
        if (v == startEditText && hasFocus) {
            onClick(startEditText);
        } else if (v == destinationEditText && hasFocus) {
            onClick(destinationEditText);
        } else if (v == timeEditText && hasFocus) {
            onClick(timeEditText);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The callback only runs when a point needs the current location. It then starts the
        // search once a location has been received. Otherwise the route is only filled into the
        // fields.
        selectRoute(arg2, new LocationFetcher.OnLocationReceived() {
            @Override
            public void onLocationReceived(Location loc) {
                // Unlike the search button, this path does not save the route or add the SM
                // passenger count; it passes the current arguments as they are.
                AuskunftManager.clearVerbindungen();
                navigateTo(AuskunftManager.createFragmentWithArgs(
                        14,
                        getArguments()));
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                                   long arg3) {
        // Stored for the popup callback, which runs after this method has returned.
        selectedPosition = position;

        ListPopupDialogs.show(getActivity(), buildHistoryMenuItems(), new PopupItemListener() {
            @Override
            public void onItemSelected(String id, String value) {
                handleMenuChoice(value);
            }
        });

        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles the item first; the config entry is only checked when it did not.
        boolean result = super.onOptionsItemSelected(item);

        if (result == false) {
            if (item.getItemId() == de.norlalin.htd.android.lib.R.id.menu_item_AppConfig) {
                result = true;

                Navigator nl = getNavigationListener();

                if (nl != null) {
                    nl.selectMenuItem(
                            de.norlalin.htd.android.lib.R.string.title_app_cfg);
                }
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        setHeaderTitle(getString(de.norlalin.htd.android.lib.R.string.menu_VBA));

        // Fields are refilled from the manager on every resume, so points picked on the
        // point-search screens show up after returning.
        Point startPoint = AuskunftManager.getStartPointCopy();
        Point zielPoint = AuskunftManager.getZielPointCopy();
        startEditText.setText(startPoint.getPointText());
        destinationEditText.setText(zielPoint.getPointText());
        // Search is enabled only when both points are valid; selectRoute and applyRoutePoints may
        // enable it again later.
        searchButton.setEnabled(
                AuskunftManager.isStartValid() &&
                        AuskunftManager.isZielValid());

        // Date and time of day are joined with a single space.
        String dateString = DateUtil.formatDate(
                AuskunftManager.getCalendar()) + " ";
        dateString += DateUtil
                .formatTimeOfDay(AuskunftManager.getCalendar());
        timeEditText.setText(dateString);

        // History is reloaded on every resume, so routes saved by a search show up when returning.
        refreshHistory();
    }

    public final void applyDateArguments(Calendar c) {
        // Rebuilds the ticket arguments from the current Bundle, sets the valid-from date to the
        // calendar's epoch milliseconds, and merges the result back into the arguments.
        setArguments(TicketArguments.mergeToBundle(
                TicketArguments.builderFromBundle(getArguments())
                        .setValidFromDate(c.getTimeInMillis()).build(),
                getArguments()));
    }

    /**
     * position must be a valid historyItems index. On the location path the activity must
     * implement LocationRequester, otherwise the cast throws.
     */
    public final void selectRoute(final int position, final LocationFetcher.OnLocationReceived callback) {
        final Point[] points = ((XmlRecord) historyItems.get(position).get("anfrage"))
                .parseRoute(); //$NON-NLS-1$
        final FragmentActivity activity = getActivity();

        // Location is requested only when an activity is attached and a point is the current
        // location; otherwise the points are applied right away.
        if (activity != null &&
                (isCurrentLocation(points[0]) || isCurrentLocation(points[1]))) {
            //noinspection ConstantConditions
            ((LocationRequester) activity).requestLocation(new LocationFetcher.OnLocationReceived() {
                @Override
                public void onLocationReceived(Location loc) {
                    // The location is written only into the current-location points, and the
                    // points are applied after that. A null location instead shows an error and
                    // disables search.
                    if (loc != null) {
                        // Put the received position into the "current location" points
                        if (isCurrentLocation(points[0])) {
                            points[0].setLocation(loc);
                        }
                        if (isCurrentLocation(points[1])) {
                            points[1].setLocation(loc);
                        }

                        applyRoutePoints(activity, points);
                    } else {
                        InfoDialogs.createInfoDialog(getActivity(),
                                getString(R.string.err_no_loc));
                        searchButton.setEnabled(false);
                    }
                    // The caller's callback runs only after a location arrived and the points were
                    // applied, so the search it starts sees the updated route.
                    if (callback != null && loc != null) callback.onLocationReceived(loc);
                }
            });
        } else {
            applyRoutePoints(activity, points);
        }
    }

    public final void applyRoutePoints(Activity activity, final Point[] points) {
        // A null point leaves that field and the manager's point as they were.
        if (points[0] != null) {
            AuskunftManager.setStartPoint(points[0]);
            startEditText.setText(points[0].getPointText());
            startEditText
                    .setCompoundDrawablesWithIntrinsicBounds(points[0].getIcon(),
                            0, 0, 0);
        }

        if (points[1] != null) {
            AuskunftManager.setZielPoint(points[1]);
            destinationEditText.setText(points[1].getPointText());
            destinationEditText.setCompoundDrawablesWithIntrinsicBounds(points[1]
                    .getIcon(), 0, 0, 0);
        }

        // Takes the usage from the restored start point when the route has one.
        if (points[0] != null) AuskunftManager.setUsage(points[0].getUsage());
        // Search is enabled here without checking the points' validity.
        searchButton.setEnabled(true);
    }

    @Override
    public void onDateSelected(Calendar c) {
        // The manager, the shown text and the fragment arguments all get the same calendar, so a
        // later search and the ticket arguments use one date.
        AuskunftManager.setCalendar(c);
        timeEditText.setText(DateUtil.formatDateTimeMinutes(c));
        applyDateArguments(c);
    }

    @Override
    public String getScreenName() {
        return "VBAParams"; //$NON-NLS-1$
    }
}
