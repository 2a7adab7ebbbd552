/*
 * A fragment that edits route-search settings: a default town, a route type, the maximum number of
 * transfers, the walking speed, a layout choice, ten vehicle-type toggles and five mobility
 * restrictions. onCreateView reads the stored values from shared preferences into public fields
 * and registers this object as the listener on every widget. onActivityCreated hides features that
 * ManifestConfig disables and then pushes the fields into the widgets. The callbacks change only
 * the fields and refresh the widgets. Nothing is written back until onPause shows a dialog whose
 * onDismiss calls saveConfig.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PhoneNumberUtil;
import de.norlalin.htd.android.lib.util.VerbundHolder;

public class VbaSettingsScreen extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		View.OnLongClickListener, View.OnKeyListener {

	/**
	 * Its text is copied into defaultLocation by saveDefaultTown, which every click, key,
	 * long-click and seek-bar callback calls, so saveConfig writes the latest typed text.
	 */
	public EditText defaultTownInput = null;

	/**
	 * Each vehicle button maps to one fixed index of vehicleTypes, 0 through 8 in declaration
	 * order, with bikeButton at index 9; onClick, onLongClick and updateVehicleImages all rely on
	 * this mapping.
	 */
	public ImageButton vehicleBtn01 = null;
	public ImageButton vehicleBtn02 = null;
	public ImageButton vehicleBtn03 = null;
	public ImageButton vehicleBtn04 = null;
	public ImageButton vehicleBtn10 = null;
	public ImageButton vehicleBtn11 = null;
	public ImageButton vehicleBtn19 = null;
	public ImageButton vehicleBtn50 = null;
	public ImageButton vehicleBtn51 = null;
	public ImageButton bikeButton = null;

	public Button routeTypeButton = null;
	public TextView maxTransfersLabel = null;
	public SeekBar maxTransfersSeekBar = null;
	public TextView walkingLabel = null;
	public SeekBar walkingSeekBar = null;

	public CheckBox noStepCheckBox = null;
	public CheckBox smallStepCheckBox = null;
	public CheckBox noStairsCheckBox = null;
	public CheckBox noEscalatorCheckBox = null;
	public CheckBox lowFloorCheckBox = null;

	public Button defaultButton = null;
	public Button hubButton = null;

	/**
	 * Both arrays stay null until onCreateView loads them, so the update methods and onClick must
	 * not run before it.
	 */
	public boolean[] vehicleTypes = null;
	public boolean[] mobilityRestrictions = null;

	public String defaultLocation = "";
	/**
	 * These initial values are replaced in onCreateView; routeType cycles through 1 to 3, and
	 * walkingSpeed is shown for 0 to 3.
	 */
	public int routeType = 1;
	public int maxTransfers = 5;
	public int walkingSpeed = 2;
	/**
	 * A value of 1 selects the default layout and disables its button; any other value, set to 2
	 * by the hub button, disables the hub button instead.
	 */
	public int defaultLayout = 1;

	/**
	 * Set in onCreateView; saveConfig refuses to write while it is still null.
	 */
	public Context appContext = null;

	public View mobilityLayout = null;

	/**
	 * Loads the vehicle types from the shared preferences
	 * 
	 * @return The vehicle types represented as a array of booleans
	 */
	public final boolean[] loadVehicleTypes() {
		// The default string holds ten entries, one per vehicle button, with the last (the bike)
		// off; updateVehicleImages reads indexes 0 to 9 and expects at least that many.
		return AppPrefs
				.getBooleanArray(getActivity(), "VBA_SELECTED_VEHICLE_TYPE",
						"true,true,true,true,true,true,true,true,true,false");
	}

	/**
	 * Loads the mobility restrictions from the shared preferences
	 * 
	 * @return The mobility restrictions represented as a array of booleans
	 */
	public final boolean[] loadMobilityRestrictions() {
		// The default has five entries, matching the five checkboxes read and written by index in
		// updateMobilityChecks and onClick.
		return AppPrefs
				.getBooleanArray(getActivity(), "VBA_MOBILITAETSEINSCHR",
						"false,false,false,false,false");
	}

	/**
	 * Writes every field to shared preferences in one editor and applies it asynchronously with
	 * apply(); the arrays are stored as comma-joined strings that the two load methods read back.
	 */
	public final void saveConfig() {
		if (appContext == null) {
			LogHelper.error(getScreenName(), "NO CONTEXT. AppConfig was not saved");
			return;
		}

		SharedPreferences sharedPreferences = AppPrefs.getPreferences();
		
		// The default location is stored per ACTIVE_KVP value, so the key is built from that
		// integer padded by PhoneNumberUtil.padNumber to width 5; onCreateView and onResume build
		// the same key to read it.
		int activeKvpKey = sharedPreferences.getInt("ACTIVE_KVP", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PhoneNumberUtil.padNumber(activeKvpKey, 5)
				+ "_DEFAULT_LOC", defaultLocation);
		editor.putInt("VBA_SELECTED_ROUTE_TYPE", routeType);
		editor.putInt("VBA_MAX_UMSTIEGE", maxTransfers);
		editor.putInt("VBA_GEH_GESCHWINDIGKEIT", walkingSpeed);
		editor.putInt("_DEFAULT_VBA_LAYOUT", defaultLayout);
		editor.putString("VBA_SELECTED_VEHICLE_TYPE", booleansToString(vehicleTypes));
		editor.putString("VBA_MOBILITAETSEINSCHR", booleansToString(mobilityRestrictions));
		editor.apply();

		LogHelper.debug(getScreenName(), "AppConfig gespeichert");
	}

	/**
	 * This copies the input into the field only; the value reaches preferences only when
	 * saveConfig runs.
	 */
	public final void saveDefaultTown() {
		defaultLocation = defaultTownInput.getText().toString();
		LogHelper.debug(getScreenName(), "Default town saved");
	}

	public final void updateRouteTypeLabel() {

		String text = getText(R.string.opt_vba_routeOption) + ": ";

		// A routeType outside 1 to 3 matches no case and leaves the button text unchanged.
		switch (routeType) {

		case 1:
			routeTypeButton.setText(text + getText(R.string.opt_vba_routeSchnell));
			break;
		case 2:
			routeTypeButton.setText(text + getText(R.string.opt_vba_routeKurz));
			break;
		case 3:
			routeTypeButton.setText(text + getText(R.string.opt_vba_routeMinUmstiege));
			break;
		}
	}

	public final void updateLayoutButtons() {

		if (defaultLayout == 1) {
			defaultButton.setEnabled(false);
			hubButton.setEnabled(true);
		} else {
			defaultButton.setEnabled(true);
			hubButton.setEnabled(false);
		}

	}

	public final void updateWalkingLabel() {
		String gehtext = getText(R.string.opt_vba_gehOptionen) + ": ";

		// This keeps the bar in step with the field; when the call comes from onProgressChanged
		// the bar already holds this value, and Android's ProgressBar does not notify again for an
		// unchanged progress.
		walkingSeekBar.setProgress(walkingSpeed);

		// A speed outside 0 to 3 leaves the label showing only the prefix and colon.
		switch (walkingSpeed) {
		case 0:
			gehtext += getText(R.string.opt_vba_gehOptionSehrlangsam);
			break;
		case 1:
			gehtext += getText(R.string.opt_vba_gehOptionLangsam);
			break;
		case 2:
			gehtext += getText(R.string.opt_vba_gehOptionNormal);
			break;
		case 3:
			gehtext += getText(R.string.opt_vba_gehOptionSchnell);
			break;
		}

		walkingLabel.setText(gehtext);
	}

	public final void updateMaxTransfersLabel() {
		// The label shows the raw number, for example "…: 5" for the default of five transfers.
		maxTransfersSeekBar.setProgress(maxTransfers);
		maxTransfersLabel.setText(getText(R.string.opt_vba_maxAnzUmstiege) + ": " + maxTransfers);
	}

	public final void updateMobilityChecks() {

		noStepCheckBox.setChecked(mobilityRestrictions[0]);
		smallStepCheckBox.setChecked(mobilityRestrictions[1]);
		noStairsCheckBox.setChecked(mobilityRestrictions[2]);
		noEscalatorCheckBox.setChecked(mobilityRestrictions[3]);
		lowFloorCheckBox.setChecked(mobilityRestrictions[4]);
	}

	public final void updateVehicleImages(boolean[] vehicleTypes) {

		// Each button shows its normal drawable when its flag is true and the _dis variant when
		// false.
		vehicleBtn01.setImageDrawable(vehicleTypes[0] ? getResources().getDrawable(R.drawable.btn_fz_typ_01) : getResources()
				.getDrawable(R.drawable.btn_fz_typ_01_dis));
		vehicleBtn02.setImageDrawable(vehicleTypes[1] ? getResources().getDrawable(R.drawable.btn_fz_typ_02) : getResources()
				.getDrawable(R.drawable.btn_fz_typ_02_dis));
		vehicleBtn03.setImageDrawable(vehicleTypes[2] ? getResources().getDrawable(R.drawable.btn_fz_typ_03) : getResources()
				.getDrawable(R.drawable.btn_fz_typ_03_dis));
		vehicleBtn04.setImageDrawable(vehicleTypes[3] ? getResources().getDrawable(R.drawable.btn_fz_typ_04) : getResources()
				.getDrawable(R.drawable.btn_fz_typ_04_dis));
		vehicleBtn10.setImageDrawable(vehicleTypes[4] ? getResources().getDrawable(R.drawable.btn_fz_typ_10) : getResources()
				.getDrawable(R.drawable.btn_fz_typ_10_dis));
		vehicleBtn11.setImageDrawable(vehicleTypes[5] ? getResources().getDrawable(R.drawable.btn_fz_typ_11) : getResources()
				.getDrawable(R.drawable.btn_fz_typ_11_dis));
		// When the Verbund id equals 6108, the _vbb variants replace the regular drawables for
		// index 6.
		if (VerbundHolder.getVerbundId() == 6108) {
			vehicleBtn19.setImageDrawable(vehicleTypes[6] ? getResources().getDrawable(R.drawable.btn_fz_typ_19_vbb) : getResources()
					.getDrawable(R.drawable.btn_fz_typ_19_vbb_dis));
		} else {
			vehicleBtn19.setImageDrawable(vehicleTypes[6] ? getResources().getDrawable(R.drawable.btn_fz_typ_19) : getResources()
					.getDrawable(R.drawable.btn_fz_typ_19_dis));
		}
		vehicleBtn50.setImageDrawable(vehicleTypes[7] ? getResources().getDrawable(R.drawable.btn_fz_typ_50) : getResources()
				.getDrawable(R.drawable.btn_fz_typ_50_dis));
		vehicleBtn51.setImageDrawable(vehicleTypes[8] ? getResources().getDrawable(R.drawable.btn_fz_typ_51) : getResources()
				.getDrawable(R.drawable.btn_fz_typ_51_dis));
		bikeButton.setImageDrawable(vehicleTypes[9] ? getResources().getDrawable(R.drawable.fahrrad_m) : getResources()
				.getDrawable(R.drawable.fahrrad_m_dis));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateView, so all widget fields are already bound before they are
		// hidden here or filled by the update calls below.
		if (!ManifestConfig.getInstance(getContext()).isMaxUmstiegeEnabled()) {
			maxTransfersSeekBar.setVisibility(View.GONE);
			maxTransfersLabel.setVisibility(View.GONE);
		}

		if (!ManifestConfig.getInstance(getContext()).isMobilEinschraenkungenEnabled()) {
			mobilityLayout.setVisibility(View.GONE);
		}

		updateLayoutButtons();
		updateRouteTypeLabel();
		updateMaxTransfersLabel();
		updateWalkingLabel();
		updateMobilityChecks();
		updateVehicleImages(vehicleTypes);
	}

	@Override
	public void onClick(View v) {
		
		// The explicit Button checks come first; the ImageButton branch then handles only the ten
		// vehicle buttons.
		if (v == routeTypeButton) {
			// Set new route type
			routeType = (routeType == 3 ? 1 : routeType + 1);
			updateRouteTypeLabel();
			
		} else if (v == defaultButton) {
			// Set layout
			defaultLayout = 1;
			updateLayoutButtons();
			
		} else if (v == hubButton) {
			// Set layout
			defaultLayout = 2;
			updateLayoutButtons();
			
		} else if (v instanceof ImageButton) {
			// Vehicle type settings
			if (v == vehicleBtn01)
				vehicleTypes[0] ^= true;
			else if (v == vehicleBtn02)
				vehicleTypes[1] ^= true;
			else if (v == vehicleBtn03)
				vehicleTypes[2] ^= true;
			else if (v == vehicleBtn04)
				vehicleTypes[3] ^= true;
			else if (v == vehicleBtn10)
				vehicleTypes[4] ^= true;
			else if (v == vehicleBtn11)
				vehicleTypes[5] ^= true;
			else if (v == vehicleBtn19)
				vehicleTypes[6] ^= true;
			else if (v == vehicleBtn50)
				vehicleTypes[7] ^= true;
			else if (v == vehicleBtn51)
				vehicleTypes[8] ^= true;
			else if (v == bikeButton)
				vehicleTypes[9] ^= true;
			
			// Any ImageButton click redraws all ten images from the array, including one that
			// matched no index.
			updateVehicleImages(vehicleTypes);
			
		} else if (v == noStepCheckBox || v == smallStepCheckBox || v == noStairsCheckBox || v == noEscalatorCheckBox
				|| v == lowFloorCheckBox) {
			// Mobility checkbox settings
			mobilityRestrictions[0] = noStepCheckBox.isChecked();
			// All five boxes are read, not only the clicked one, so the array always mirrors the
			// full checkbox state.
			mobilityRestrictions[1] = smallStepCheckBox.isChecked();
			mobilityRestrictions[2] = noStairsCheckBox.isChecked();
			mobilityRestrictions[3] = noEscalatorCheckBox.isChecked();
			mobilityRestrictions[4] = lowFloorCheckBox.isChecked();
		}

		// This is reached on every path, so each click also captures the town text.
		saveDefaultTown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The layout is inflated first; the stored values are loaded next, but they are only
		// pushed into the widgets later, in onActivityCreated.
		View view = inflater.inflate(R.layout.screen_app_cfg, container, false);
		
		// Load vehicle types and mobility restrictions
		vehicleTypes = loadVehicleTypes();
		mobilityRestrictions = loadMobilityRestrictions();
		
		// Load values from shared preferences
		appContext = getActivity().getApplicationContext();
		
		SharedPreferences sharedPreferences = AppPrefs.getPreferences();
		int activeKvpKey = sharedPreferences.getInt("ACTIVE_KVP", 0);
		defaultLayout = sharedPreferences.getInt("_DEFAULT_VBA_LAYOUT", 1);
		// The route type and the transfer limit are read through AppPrefs helpers, with defaults 1
		// and 5. The other values are read directly under the same keys that saveConfig writes.
		routeType = AppPrefs.getVbaSelectedRouteType(1);
		maxTransfers = AppPrefs.getVbaMaxUmstiege(5);
		walkingSpeed = sharedPreferences.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);
		defaultLocation = sharedPreferences.getString(PhoneNumberUtil.padNumber(activeKvpKey, 5)
				+ "_DEFAULT_LOC", "");

		// Configure all views
		defaultButton = (Button) view.findViewById(R.id.btn_vba_default);
		// This object is the single listener for clicks, long clicks, seek bars and keys, and each
		// callback tells the sources apart by comparing the view against these fields.
		defaultButton.setOnClickListener(this);

		hubButton = (Button) view.findViewById(R.id.btn_vba_knoten);
		hubButton.setOnClickListener(this);

		routeTypeButton = (Button) view.findViewById(R.id.btn_route_type);
		routeTypeButton.setOnClickListener(this);

		maxTransfersLabel = (TextView) view.findViewById(R.id.tvMaxUmstiege);
		maxTransfersSeekBar = (SeekBar) view.findViewById(R.id.sbAnzUmstiege);
		maxTransfersSeekBar.setOnSeekBarChangeListener(this);

		walkingLabel = (TextView) view.findViewById(R.id.tvGehOptionen);
		walkingSeekBar = (SeekBar) view.findViewById(R.id.sbGehOptionen);
		walkingSeekBar.setOnSeekBarChangeListener(this);

		mobilityLayout = (LinearLayout) view.findViewById(R.id.mobilEinschraenkung);

		noStepCheckBox = (CheckBox) view.findViewById(R.id.chkKeineStufe);
		smallStepCheckBox = (CheckBox) view.findViewById(R.id.chkKleineStufe);
		noStairsCheckBox = (CheckBox) view.findViewById(R.id.chkKeineTreppe);
		noEscalatorCheckBox = (CheckBox) view.findViewById(R.id.chkKeineRollTreppe);
		lowFloorCheckBox = (CheckBox) view.findViewById(R.id.chkNiederflur);
		noStepCheckBox.setOnClickListener(this);
		smallStepCheckBox.setOnClickListener(this);
		noStairsCheckBox.setOnClickListener(this);
		noEscalatorCheckBox.setOnClickListener(this);
		lowFloorCheckBox.setOnClickListener(this);

		vehicleBtn01 = (ImageButton) view.findViewById(R.id.btn_fz01);
		vehicleBtn01.setOnClickListener(this);
		vehicleBtn01.setOnLongClickListener(this);

		vehicleBtn02 = (ImageButton) view.findViewById(R.id.btn_fz02);
		vehicleBtn02.setOnClickListener(this);
		vehicleBtn02.setOnLongClickListener(this);

		vehicleBtn03 = (ImageButton) view.findViewById(R.id.btn_fz03);
		vehicleBtn03.setOnClickListener(this);
		vehicleBtn03.setOnLongClickListener(this);

		vehicleBtn04 = (ImageButton) view.findViewById(R.id.btn_fz04);
		vehicleBtn04.setOnClickListener(this);
		vehicleBtn04.setOnLongClickListener(this);

		vehicleBtn10 = (ImageButton) view.findViewById(R.id.btn_fz10);
		vehicleBtn10.setOnClickListener(this);
		vehicleBtn10.setOnLongClickListener(this);

		vehicleBtn11 = (ImageButton) view.findViewById(R.id.btn_fz11);
		vehicleBtn11.setOnClickListener(this);
		vehicleBtn11.setOnLongClickListener(this);

		vehicleBtn19 = (ImageButton) view.findViewById(R.id.btn_fz19);
		vehicleBtn19.setOnClickListener(this);
		vehicleBtn19.setOnLongClickListener(this);

		vehicleBtn50 = (ImageButton) view.findViewById(R.id.btn_fz50);
		vehicleBtn50.setOnClickListener(this);
		vehicleBtn50.setOnLongClickListener(this);

		vehicleBtn51 = (ImageButton) view.findViewById(R.id.btn_fz51);
		vehicleBtn51.setOnClickListener(this);
		vehicleBtn51.setOnLongClickListener(this);

		bikeButton = (ImageButton) view.findViewById(R.id.btn_fahrrad);
		bikeButton.setOnClickListener(this);
		bikeButton.setOnLongClickListener(this);

		defaultTownInput = (EditText) view.findViewById(R.id.inputDefaultTown);
		// Only a key listener is attached here, so text typed without one of the keys handled in
		// onKey is captured only when another callback runs.
		defaultTownInput.setOnKeyListener(this);
		
		return view;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent evt) {
		// Menu, Enter and Back fall through to the same save; other keys do nothing here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BACK:
			saveDefaultTown();
		}
		// Returning false leaves the key unconsumed, so the EditText and the activity still handle
		// it normally.
		return false;
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Long-pressing a vehicle button shows its label as a long toast instead of toggling it.
		if (v instanceof ImageButton) {
			// Vehicle type settings
			if (v == vehicleBtn01)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_01), Toast.LENGTH_LONG).show();
			else if (v == vehicleBtn02)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_02), Toast.LENGTH_LONG).show();
			else if (v == vehicleBtn03)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_03), Toast.LENGTH_LONG).show();
			else if (v == vehicleBtn04)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_04), Toast.LENGTH_LONG).show();
			else if (v == vehicleBtn10)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_10), Toast.LENGTH_LONG).show();
			else if (v == vehicleBtn11)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_11), Toast.LENGTH_LONG).show();
			else if (v == vehicleBtn19)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_19), Toast.LENGTH_LONG).show();
			else if (v == vehicleBtn50)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_50), Toast.LENGTH_LONG).show();
			else if (v == vehicleBtn51)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_51), Toast.LENGTH_LONG).show();
			else if (v == bikeButton)
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fahrradmitnahme), Toast.LENGTH_LONG).show();
		}
		
		saveDefaultTown();
		// Returning true consumes the long press, so Android does not also deliver a click that
		// would toggle the vehicle type.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// saveConfig runs only from this dialog listener's onDismiss; onConfirm merely logs. The
		// in-memory fields are therefore persisted only through that callback.
		InfoDialogs.showSaveSettingsAsk(getContext(), new DefaultDialogListener() {
			@Override
			public void onConfirm() {

				LogHelper.debug(VbaSettingsScreen.this.getScreenName(), "Leave AppConfig");
			}

			@Override
			public void onDismiss() {
				saveConfig();
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == maxTransfersSeekBar) {
			maxTransfers = seekBar.getProgress();
			updateMaxTransfersLabel();
		} else if (seekBar == walkingSeekBar) {
			walkingSpeed = seekBar.getProgress();
			updateWalkingLabel();
		}
		
		saveDefaultTown();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences sharedPreferences = AppPrefs.getPreferences();
		int activeKvp = sharedPreferences.getInt("ACTIVE_KVP", 0); 
		// This reads the same per-ACTIVE_KVP key that saveConfig writes and overwrites the input
		// with the stored text, not with the unsaved defaultLocation field.
		String location = sharedPreferences.getString(PhoneNumberUtil.padNumber(activeKvp, 5) + "_DEFAULT_LOC", ""); 
		defaultTownInput.setText(location);
		
		// The tvDefaultTown view is shown only when a non-empty location is stored; an empty
		// string hides it.
		boolean hasDefaultLocation = location.length() != 0;
		findViewOf(R.id.tvDefaultTown).setVisibility(hasDefaultLocation ? View.VISIBLE : View.GONE);
		
		setHeaderTitle(getString(R.string.menu_Einstellungen));

		// This refreshes the layout buttons each time the screen resumes; the other widgets are
		// refreshed in onActivityCreated and by the callbacks.
		updateLayoutButtons();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		saveDefaultTown();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// This repeats the onProgressChanged update so the value at release is stored even if no
		// progress change was reported.
		if (seekBar == maxTransfersSeekBar) {
			maxTransfers = seekBar.getProgress();
			updateMaxTransfersLabel();
		} else if (seekBar == walkingSeekBar) {
			walkingSpeed = seekBar.getProgress();
			updateWalkingLabel();
		}
		
		saveDefaultTown();
	}

	/**
	 * Joins the values with commas and no trailing separator, for example {true,false,true} gives
	 * "true,false,true"; an empty array gives an empty string. loadVehicleTypes and
	 * loadMobilityRestrictions read this format back from preferences.
	 */
	public final String booleansToString(boolean[] booleans) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < booleans.length; i++) {
			sb.append(booleans[i]);
			if (i < booleans.length - 1)
				sb.append(","); //$NON-NLS-1$
		}
		return sb.toString();
	}

	@Override
	public String getScreenName() {
		// This name is the tag for every LogHelper call in this class.
		return "AppConfig";
	}

}
