/*
 * Parameter screen for the departure monitor that shows the start point, the query time, a
 * departure/arrival switch, a live-info toggle and a list of earlier inquiries. Views are looked
 * up in onCreateView, while onResume wires most listeners, normalises the start point and rebuilds
 * the history, so changes made elsewhere to AuskunftManager show up each time the screen returns.
 * Every choice is written to AuskunftManager's static state; the search button and history taps
 * then move on through AuskunftManager.createFragmentWithArgs with this fragment's arguments.
 */
package de.norlalin.htd.android.lib.hsm;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.XmlRecord;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

public class HsmParamsFragment extends BaseFragment implements View.OnClickListener,
		View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		CalendarCallback {

	/**
	 * Rebuilt in each onResume and handed to the SimpleAdapter as its data, so list positions
	 * index this list directly; each map holds "start", "iconStart" and the XmlRecord under
	 * "anfrage".
	 */
	public ArrayList<HashMap<String, Object>> list_ausk_history = new ArrayList<HashMap<String, Object>>();
	public TextView editStart = null;
	public View btnTime = null;
	public TextView editTime = null;

	public ImageButton btnSuche = null;
	public ListView lv_history;

	public ToggleButton toggleLiveAuskunft = null;
	public Button buttonAbfahrt;
	public Button buttonAnkunft;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.screen_hsm_params_with_toggle,
				container, false);

		this.editStart = (TextView) v.findViewById(R.id.hsm_start_edittext);
		this.btnTime = (View) v
				.findViewById(R.id.screen_hsm_params_time_buttons);

		this.buttonAbfahrt = (Button) v
				.findViewById(R.id.screen_hsm_params_time_button_abfahrt);
		// Both direction buttons only display the mode; because they are not clickable, taps fall
		// through to their container btnTime, which onResume wires up.
		this.buttonAbfahrt.setClickable(false);
		this.buttonAnkunft = (Button) v
				.findViewById(R.id.screen_hsm_params_time_button_ankunft);
		this.buttonAnkunft.setClickable(false);

		this.editTime = (TextView) v.findViewById(R.id.hsm_time_edittext);
		this.btnSuche = (ImageButton) v.findViewById(R.id.hsm_suche_button);

		this.toggleLiveAuskunft = (ToggleButton) v
				.findViewById(R.id.toggleLiveAuskunft);
		// Only the toggle gets its listener here; the other listeners are set in onResume.
		this.toggleLiveAuskunft.setOnClickListener(this);

		ManifestConfig mc = ManifestConfig.getInstance(getContext());

		if (mc.isAboItemShown()) {
			this.toggleLiveAuskunft.setVisibility(View.VISIBLE);
		} else {
			this.toggleLiveAuskunft.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		LogHelper.debug("HSMParams",
				"onFocusChange: " + v.getId() + " / " + hasFocus);
		// Gaining focus is treated like a click, so reaching a field by keyboard opens the same
		// search screen or date dialog as a tap.
		if (v == this.editStart && hasFocus) {
			this.onClick(this.editStart);
		} else if (v == this.editTime && hasFocus) {
			this.onClick(this.editTime);
		}
	}

	@Override
	public void onClick(View v) {
		BaseFragment newFragment = null;
		if (v == this.editStart) {
			newFragment = AuskunftManager.createFragmentWithArgs(21,
					getArguments());
		} else if (v == this.btnTime) {
			AppConfig conf = AppConfig.getInstance(getActivity());
			// The first configured monitor entry decides the behaviour; getHstMonItems must return
			// at least one item or this indexing throws.
			HsmConfig hsmConfig = conf.getHstMonItems()[0];

			// Nur Umschalten wenn der Flag gesetzt ist
			if (hsmConfig.hasFlag4()) {
				AuskunftManager.setArrival(!AuskunftManager.isArrival());
				updateButtonStates();
			}
		} else if (v == this.editTime) {
			// The dialog mode follows the current direction: 3 unless arrival is set, then 4.
			int radio = 3;
			if (AuskunftManager.isArrival()) {
				radio = 4;
			}
			DateDialogs.showDateDialog(getActivity(), radio, this);
		} else if (v == this.btnSuche) {
			// The next screen is created first, then start and direction are saved to the
			// database, and navigation happens at the end of the method.
			newFragment = AuskunftManager.createFragmentWithArgs(22,
					getArguments());
			AuskunftManager.saveStartAndArrivalToDb();
		} else if (v == toggleLiveAuskunft) {
			toggleLiveInfo(toggleLiveAuskunft);
		}
		if (newFragment != null) {
			navigateTo(newFragment);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A tap applies the entry and searches once the start is set.
		applyHistoryEntry(position, true);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {

		// Returning true consumes the long press, so no item click follows; the entry is applied
		// without starting a search.
		applyHistoryEntry(position);

		return true;
	}

	public final void applyHistoryEntry(int position) {
		applyHistoryEntry(position, false);
	}

	private void applyHistoryEntry(int position, final boolean search) {

		// position comes straight from the list view, whose adapter wraps this same list, so index
		// and entry match.
		HashMap<String, Object> item = list_ausk_history.get(position);

		final XmlRecord anfrage = (XmlRecord) item.get("anfrage");

		final Point[] points = anfrage.parseRoute();

		// When the first point is a GPS point whose text equals the current-location label, its
		// stored coordinates are replaced by a freshly requested position; any other point is
		// reused exactly as saved.
		if (points[0].isGps()
				&& points[0].getPointText().compareTo(
						getString(R.string.aktueller_Ort)) == 0) {

			FragmentActivity activity = getActivity();

			if (activity != null) {
				((LocationRequester) activity)
						.requestLocation(new LocationFetcher.OnLocationReceived() {
							@Override
							public void onLocationReceived(Location location) {
								// No fix: show the no-GPS dialog and leave the start point and
								// search button unchanged.
								if (location == null) {
									ErrorDialogs.showNoGps(getActivity());
									return;
								}
								points[0].setLocation(location);

								AuskunftManager.setStartPoint(points[0]);
								editStart.setText(points[0].getPointText());
								btnSuche.setEnabled(true);
								if (search) {
									navigateTo(AuskunftManager.createFragmentWithArgs(22, getArguments()));
								}
							}
						});
			}

		} else {
			AuskunftManager.setStartPoint(points[0]);
			editStart.setText(points[0].getPointText());
			btnSuche.setEnabled(true);
			if (search) {
				navigateTo(AuskunftManager.createFragmentWithArgs(22, getArguments()));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setHeaderTitle(getString(R.string.menu_HSM));

		AppConfig conf = AppConfig.getInstance(getActivity());

		HsmConfig hsmConfig = conf.getHstMonItems()[0];

		Point start = AuskunftManager.getStartPointCopy();

		// Andere Punkttypen als 3 und 4 durch einen leeren Punkt vom Typ 4 ersetzen
		if (start.getTyp() != 3 && start.getTyp() != 4) {
			start = new Point();
			start.setTyp(4);
			AuskunftManager.setStartPoint(start);
		}

		this.editStart.setText(start.getPointText());

		this.editStart.setOnClickListener(this);
		this.editStart.setOnFocusChangeListener(this);

		this.btnSuche.setOnClickListener(this);
		// Search is enabled only when AuskunftManager reports a valid start; history taps and the
		// location callback enable it directly after setting a point.
		this.btnSuche.setEnabled(AuskunftManager.isStartValid());

		// Flag 4 of the first monitor entry allows switching between departure and arrival;
		// without it the switch is hidden and onClick ignores btnTime.
		if (hsmConfig.hasFlag4()) {
			this.btnTime.setClickable(true);
			this.btnTime.setOnClickListener(this);
			updateButtonStates();
		} else {
			this.btnTime.setVisibility(View.GONE);
		}

		this.editTime.setOnClickListener(this);
		this.editTime.setOnFocusChangeListener(this);
		String time = DateUtil.formatDate(AuskunftManager.getCalendar()) + " ";

		time += DateUtil.formatTimeOfDay(AuskunftManager.getCalendar());
		this.editTime.setText(time);

		// History anzeigen
		lv_history = (ListView) findViewOf(R.id.lv_ausk_history);
		lv_history.setOnItemClickListener(this);
		lv_history.setOnItemLongClickListener(this);

		HandyTicketDatabase db = HandyTicketDatabase
				.getInstance(this.getActivity());
		// Earlier inquiries for the active Kvp are read from the database afresh on every resume.
		Collection<XmlRecord> inquiries = db.getInquiries(
				AuskunftManager.getActiveKvp(), 4);

		list_ausk_history = new ArrayList<HashMap<String, Object>>();

		for (XmlRecord inquiry : inquiries) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			Point[] route = inquiry.parseRoute();

			// isArrival picks the icon: true shows the arrival icon, false the departure icon.
			boolean arr = inquiry.isArrival();

			// Inquiries whose route can't be parsed are skipped, so history positions can differ
			// from the order of the loaded inquiries.
			if (route != null) {

				map.put("iconStart", arr ? R.drawable.ic_an : R.drawable.ic_ab);
				map.put("start", route[0].getPointText());
				map.put("anfrage", inquiry);

				list_ausk_history.add(map);
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				list_ausk_history, R.layout.menu_row, new String[] { "start",
						"iconStart" }, new int[] { R.id.txt_title, R.id.img_user });

		// Adapter dem Listview zuweisen
		lv_history = (ListView) findViewOf(R.id.lv_ausk_history);

		lv_history.setAdapter(adapter);
		lv_history.setOnItemClickListener(this);
		lv_history.setOnItemLongClickListener(this);

		// The toggle mirrors the stored option. setChecked does not call onClick, so
		// toggleLiveInfo is called here to bring the time field in line.
		if (AuskunftManager.isIncludeOptions()) {
			toggleLiveAuskunft.setChecked(true);
		} else {
			toggleLiveAuskunft.setChecked(false);
		}
		toggleLiveInfo(toggleLiveAuskunft);

	}

	/**
	 * Disables the button of the current direction and enables the other; for example, with
	 * arrival set, Ankunft is disabled and Abfahrt enabled. As the buttons are not clickable, this
	 * only shows the state.
	 */
	public final void updateButtonStates() {
		if (AuskunftManager.isArrival()) {
			this.buttonAnkunft.setEnabled(false);
			this.buttonAbfahrt.setEnabled(true);
		} else {
			this.buttonAnkunft.setEnabled(true);
			this.buttonAbfahrt.setEnabled(false);
		}
	}

	@Override
	public void onDateSelected(Calendar cal) {
		// The chosen calendar becomes the query time, and the field then shows it as date and time
		// to the minute.
		AuskunftManager.setCalendar(cal);
		this.editTime.setText(DateUtil.formatDateTimeMinutes(cal));
	}

	/**
	 * Setzt das Attribut AuskunftManager.setIncludeOptions(boolean)
	 *
	 * @param tbutton	Schalter der Live-Auskunft
	 */
	public void toggleLiveInfo(ToggleButton tbutton) {
		LogHelper.info(HsmParamsFragment.class.getName(),
				"actionToggleLiveAuskunft");
		// Checked means live info: the time field is disabled and made unfocusable so no date
		// dialog can open, and include-options is set; unchecked reverses both.
		if (tbutton.isChecked()) {
			LogHelper.info(HsmParamsFragment.class.getName(),
					"actionToggleLiveAuskunft::isChecked(true)");
			// Zeit/Datum bei Live-Auskunft deaktivieren
			this.editTime.setEnabled(false);
			this.editTime.setFocusable(false);
			// an/aus-schalten der Live-Auskunft
			AuskunftManager.setIncludeOptions(true);

		} else {
			LogHelper.info(HsmParamsFragment.class.getName(),
					"actionToggleLiveAuskunft::isChecked(false)");

			this.editTime.setEnabled(true);
			this.editTime.setFocusable(true);

			AuskunftManager.setIncludeOptions(false);
		}
	}

	@Override
	public String getScreenName() {
		return "HSMParams";
	}
}
