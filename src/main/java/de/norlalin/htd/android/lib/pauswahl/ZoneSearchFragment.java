/*
 * Lets the user choose a value for one selection slot, given to the constructor, from a filterable
 * word list or by typed text, and stores it in the shared selection. onActivityCreated derives the
 * word list key, behaviour flags and hint texts from AppConfig and the slot's from/to flags, then
 * loads zoneNames from the database; onResume binds the search field and calls showZoneList. A
 * list click, Enter or an external start value runs validateInput, which either saves the text
 * through saveSelection or starts a network search whose answer reaches onResult. onResult
 * rebuilds zoneNames from the returned start points and auto-selects a single one; searchDone then
 * lets the next pick skip validation.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.HsmQuery;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.client.dao.RouteStop;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.base.SingleSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.system.Refreshable;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringListAdapter;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;
import java.util.Vector;

public class ZoneSearchFragment  extends SingleSelectFragment implements
                                                                 AdapterView.OnItemClickListener,
                                                                 DownloadCallback,TextWatcher,View.OnKeyListener,View.OnClickListener
{


	/**
	 * Filled from the word list in onActivityCreated and replaced by search results in onResult;
	 * showZoneList and the subclasses call contains() on it, so it must be loaded before they run.
	 */
	public List<String> zoneNames = null;
	/**
	 * Word list key chosen in onActivityCreated; with zoneId it addresses the database word list,
	 * and the concatenation zoneId + zoneKey names the config value that saveSelection writes.
	 */
	private String zoneKey = "";

	/**
	 * Behaviour bits from config, as tested in validateInput: 4 accepts empty text, 8 accepts
	 * numeric text, 2 accepts and stores unknown text, 32 starts an "ort" search, and 1 (when not
	 * cached) or 16 starts a "vba" search.
	 */
	private int flags = 0;


	private static final String SCREEN_NAME = "SelectFromToZone";
	private  boolean hasLocation = false;
	private ListView zoneListView = null;
	private ImageButton localizeButton = null;
	private EditText searchField = null;
	private StringListAdapter adapter = null;
	private int zoneId = 0;
	/**
	 * Once true, validateInput accepts any text without checks; it is set after a validation or a
	 * multi-result search and cleared on Enter.
	 */
	private boolean searchDone = false;
	/**
	 * Set by validateInput and read by the next saveSelection; the database is written only when
	 * storeResult is true and fromCache is false.
	 */
	private boolean storeResult = false;
	private boolean fromCache = false;
	private String hintPrefix = "";
	private String hintSuffix = "";
	private SearchParams analyticsParams;
	/**
	 * Value 2 makes onActivityCreated take the key, hint and flags from the PSA ticket entry
	 * instead of the word list columns.
	 */
	public int mode = 0;
	/**
	 * Read in onCreate from the activity intent extra "EXTERNAL_CONNECTOR"; its start value can
	 * auto-select a zone.
	 */
	public ExternalConnector externalConnector;

	public ZoneSearchFragment(int selectionType) {
		super(selectionType);
	}
	@Override
	public String getScreenName()
	{
		return SCREEN_NAME;
	}

	@Override
	public void onCreate(Bundle savedState){
		super.onCreate(savedState);
		if(getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("EXTERNAL_CONNECTOR")){
			externalConnector = (ExternalConnector) getActivity().getIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_list_filter, container, false);
		zoneListView = (ListView) v.findViewById(R.id.main_listview);
		zoneListView.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		searchField = (EditText) findViewOf(R.id.frag_list_edittext);
		localizeButton = (ImageButton) findViewOf(R.id.btnLocalizeOrt);
		// hasLocation was computed in onActivityCreated, which runs before onResume.
		localizeButton.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
		localizeButton.setOnClickListener(this);
		LogHelper.info(getScreenName(), "onResume()");
		loadData((Context) null);
		if (StringUtils.isValid(hintSuffix))
			searchField.setHint(hintPrefix + " - " + hintSuffix);
		else
			searchField.setHint(hintPrefix);
		this.setHeaderTitle(hintPrefix);
		showZoneList();
	}

	@Override
	public void onStop(){
		super.onStop();
		Refreshable refreshable = getRefreshable();
		if(refreshable != null) {
			refreshable.refresh();
		}
	}

	public void showZoneList()
	{
		Ticket2 sel = ConnectorRouter.getSelection();
		// Auto-selection from the external start applies only while slot 9 is neither filled nor
		// has text, so returning after a pick shows the list instead.
		if(externalConnector != null && externalConnector.getStart() != null && !sel.filled[9] && TextUtils.isEmpty(sel.texts[9])){
			String start = externalConnector.getStart();
			if(zoneNames.contains(start)){
				selectZone(start, true);
				return;
			}
		}
		adapter = new StringListAdapter(getActivity(), zoneNames, R.drawable.ic_eintrag);
		zoneListView.setAdapter(adapter);	
		// Removing the watcher first keeps it registered once, since this runs on each resume and
		// after each multi-result search.
		searchField.removeTextChangedListener(this);
		searchField.addTextChangedListener(this);
		searchField.setOnKeyListener(this);
	}
	
	
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// Filters with the lowercased text in the inherited Locale loc.
		adapter.getFilter().filter(s.toString().toLowerCase(loc));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// NOP
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, final View arg1, final int pos, final long id)
	{
		// A manual pick passes false for findClosest; the external auto-selection passes true.
		selectZone(adapter.getItem(pos), false);
	}

	@Override
	public void onResult(final String processType)
	{
		if ((processType.compareTo("generic.HaltestellenMonitorProzess") == 0) || (processType.compareTo("generic.AuskunftProzess") == 0))
		{
			LogHelper.info(SCREEN_NAME, "onDataInFromToZone");
			final String error = AuskunftManager.takePendingMessage();

			if (error.length() != 0)
			{
				LogHelper.error(SCREEN_NAME, error);
				ErrorDialogModel errorDialog = new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setSubMessage(processType)
						.setTitle(error)
						.setMessage(getString(R.string.err_keine_Ergebnisse))
						.build();
				ErrorDialogs.showError(errorDialog);
			} else if(AuskunftManager.getStartPoints().size() == 0){
				ErrorDialogModel errorDialog = new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setSubMessage(processType)
						.setTitle(error)
						.setMessage(getString(R.string.err_keine_Ergebnisse))
						.build();
				ErrorDialogs.showError(errorDialog);
			}
			else
			{
				// Names are deduplicated by place text while keeping first-seen order; start
				// points with texts A, B, A give the list A, B.
				if (zoneNames == null)
				{
					zoneNames = new Vector<>();
				}

				zoneNames.clear();

				for (Point elem : AuskunftManager.getStartPoints())
				{
					if (!zoneNames.contains(elem.getOrtText()))
					{
						zoneNames.add(elem.getOrtText());
					}
				}

				// A single distinct name is stored and the flow moves on without showing the list.
				if (zoneNames.size() == 1) {    // auto selection
					saveSelection(zoneNames.get(0));
					navigateTo(ParamSelector.createStep(null, this));
				} else {
					// searchDone lets the next list pick pass validateInput without another
					// search.
					searchDone = true;
					loadData((Context) null);
					showZoneList();
				}
			}
			// Logged on both error and success paths; analyticsParams is whatever the last
			// startSearch stored, because a location search leaves it unchanged.
			AnalyticsEvents.logSearchResults(processType, ProcessDataHandler.takeErrorText(), this.analyticsParams);
		}
	}

	private void requestPointSearch(Point hstPoint)
	{
		DownloadTask	asyncTask;

		asyncTask = new DownloadTask(this, "generic.HaltestellenMonitorProzess");
		AuskunftManager.setAddDummyFields(false);
		// Searches around the given point; the answer is handled in onResult under
		// "generic.HaltestellenMonitorProzess".
		asyncTask.execute(AuskunftManager.createRequestFromParams(new HsmQuery.Builder()
				.setText("hsm")
				.setStartPoint(hstPoint)
				.setMode(1)
				.build()).toString(), null, null);
	}


	/**
	 * Returns true only when the text was accepted and saved; it returns false when input is
	 * rejected or a search is started instead, and sets storeResult, fromCache and searchDone
	 * along the way.
	 */
	private boolean validateInput(final String text)
	{
		String useText = text, hsAusZone = "";
		boolean doStartSearch = false, needsNumber = false, needsValues = false, needsZoneId = false, emptyAllowed = false;
		CharSequence toastMessage;
		boolean error = false;

		if (searchDone)
		{
			return true;
		}

		storeResult = false;
		// A matching word list entry replaces the typed text and marks the result as cached.
		hsAusZone = HandyTicketDatabase.getInstance(getActivity()).findWordlistEntry(zoneId, zoneKey, text);
		fromCache = false;
		// The numeric check looks at the typed text, before any cache replacement.
		needsNumber = AppPrefs.isNumeric(useText);

		if (StringUtils.isValid(hsAusZone))
		{
			fromCache = true;
			useText = hsAusZone;
		}

		emptyAllowed = ((flags & 4) == 4);

		if ((emptyAllowed == false) && (useText.length() == 0))
		{
			toastMessage = searchField.getHint();
			ErrorDialogs.showMissingInput(getActivity(), toastMessage);
			return false;
		} else
		{

			if (needsNumber)
			{
				if ((flags & 8) != 8)
				{
					ErrorDialogs.showOnlyNumbers(getActivity());
					return false;
				} else
				{
					// Leading zeros are dropped, so "007" becomes "7"; Integer.parseInt throws
					// NumberFormatException for digit strings beyond int range.
					useText = Integer.toString(Integer.parseInt(useText));
				}
			} else
			{
				if ((flags & 2) == 2)   // save unknown text
				{
					storeResult = true;
				} else
				{
					// Without flag 2, non-numeric text is accepted only if it matched the word
					// list.
					if (!fromCache)
					{
						ErrorDialogs.showNoValues(getActivity());
						return false;
					}
				}

				needsValues = ((flags & 1) == 1);
				needsZoneId = ((flags & 16) == 16);
				doStartSearch = ((flags & 32) == 32);
			}

			// Here error means a search was started: nothing is saved now, the caller gets false,
			// and the result is handled in onResult.
			if (doStartSearch)
			{
				startSearch(true, useText);
				error = true;
			} else if ((needsValues && !fromCache) || needsZoneId)
			{
				startSearch(false, useText);
				error = true;
			}
		}

		if (!error)
		{
			saveSelection(useText);
		}

		// Reached only after acceptance or a started search; the early rejections return before
		// this line, so their input is checked again next time.
		this.searchDone = true;

		return !error;
	}

	private void saveSelection(String text)
	{
		// Relies on storeResult and fromCache from the preceding validateInput; the key is a
		// concatenation, so zoneId 3 with key "k" gives "3k".
		if (storeResult && (!fromCache))
		{
			HandyTicketDatabase.getInstance(getActivity()).setConfigValue(zoneId + zoneKey, text);
		}

		Ticket2 sel = ConnectorRouter.getSelection();
		// The slot is the selectionType given to the constructor, for example 7 for the start
		// subclass.
		sel.texts[getSelectionType()] = text;
		sel.filled[getSelectionType()] = true;
	}

	@Override
	public boolean onKey(View v, final int keyCode, final KeyEvent event) {
		String text = ((EditText) v).getText().toString().trim();

		boolean handledKeyUp = false;

		// If the event is a key-down event on the "enter" button
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Enter clears searchDone so the typed text is always validated again.
			searchDone = false;
			handledKeyUp = true;
		}

		if (handledKeyUp && validateInput(text)) {
			navigateTo(ParamSelector.createStep(null, this));
		}
		// Only the Enter key-down is consumed; every other event returns false and passes on.
		return handledKeyUp;
	}

	@Override
	public void loadData(Context ctx) {
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = this.getArguments();
		if (args != null) {
			TicketArguments selArgs = TicketArguments.fromBundle(args);
			if (!StringUtils.isBlank(selArgs.getCurrTicket())) {
				ConnectorRouter.getSelection().loadFromData(selArgs);
			}
		}

		Ticket2 sel = ConnectorRouter.getSelection();
		zoneId = getActiveKvp();
		int vbaIndex = AppPrefs.lowestSetBitIndex(sel.bits[0]);

		AppConfig appConfig = AppConfig.getInstance(getActivity());
		String[][] wordlists = appConfig.getFromWordlists();
		String[][] labels = appConfig.getFromLabels();
		String[] itemslist = wordlists[vbaIndex];
		String[] labelslist = labels[vbaIndex];

		TicketProperties prodItem =	appConfig.getItem(1, AppPrefs.lowestSetBitIndex(sel.getParam(1)));

		int fromTo = 0;

		// Slots 7 and 8 read fromFlags and slot 9 reads toFlags; any other slot leaves fromTo at 0
		// and ends in the error log below, keeping the current flags and key.
		if ((this.getSelectionType() == 7) || (this.getSelectionType() == 8))
		{
			fromTo = sel.fromFlags;
		}
		else if (this.getSelectionType() == 9)
		{
			fromTo = sel.toFlags;
		}
		RouteStop psaItem = null;
		// psaItem is loaded only in mode 2 and read only in the mode 2 branches.
		if (mode == 2) {
			psaItem = appConfig.getPsaTicket(1);
		}

		// fromTo is tested for exactly 1 first, then bit 16, then bit 4; 20 has both bits 16 and 4
		// and takes the 16 branch, using column 0.
		if (fromTo == 1)
		{
			if (mode == 2) {
				hintSuffix = psaItem.getPlatform();
				zoneKey = psaItem.getDirection();
				flags = psaItem.getSequence();

			} else {
				hintSuffix = labelslist[2];
				zoneKey = itemslist[2];
				flags = appConfig.getFromBehaviours()[vbaIndex][2];
			}
			// A non-empty product info overrides the key, in mode 2 as well.
			if (StringUtils.isValid(prodItem.getInfo()))
			{
				zoneKey = prodItem.getInfo();
			}
		}
		else if ((fromTo & 16) == 16)
		{
			if (mode == 2) {
				hintSuffix = psaItem.getPlatform();
				zoneKey = psaItem.getDirection();
				flags = psaItem.getSequence();


			} else {
				hintSuffix = labelslist[0];
				zoneKey = itemslist[0];
				flags = appConfig.getFromBehaviours()[vbaIndex][0];

			}
			if (StringUtils.isValid(prodItem.getInfo()))
			{
				zoneKey = prodItem.getInfo();
			}
		}
		else if ((fromTo & 4) == 4)
		{
			if (mode == 2) {
				hintSuffix = psaItem.getPlatform();
				zoneKey = psaItem.getDirection();
				flags = psaItem.getSequence();


			} else {
				hintSuffix = labelslist[1];
				zoneKey = itemslist[1];
				flags = appConfig.getFromBehaviours()[vbaIndex][1];

			}
			// This branch overrides with the product note instead of the info.
			if (StringUtils.isValid(prodItem.getNote()))
			{
				zoneKey = prodItem.getNote();
			}
		}	else
		{
			LogHelper.error(getScreenName(), "Unbekannter FromTo wert!");
		}

		hintPrefix = appConfig.getParamTitle(AppPrefs.lowestSetBitIndex(ConnectorRouter.getSelection().bits[0]), this.getSelectionType());
		boolean preferLocation = ((fromTo & 32) == 32);

		// Bit 32 keeps the part after the first '#' and otherwise the part before it, so "A#B"
		// gives "B" or "A"; without a '#', indexOf returns -1 and substring(0) keeps the whole
		// text.
		if (preferLocation) {
			int prefixEnd = hintPrefix.indexOf('#');
			hintPrefix = hintPrefix.substring(prefixEnd + 1);
		} else {
			if (hintPrefix.contains("#")) { //teile Text auf
				hintPrefix = hintPrefix.substring(0, hintPrefix.indexOf('#'));
			}
		}

		// Loaded after zoneKey is final; showZoneList and the subclasses read this list.
		zoneNames = HandyTicketDatabase.getInstance(getActivity()).getWordlistEntries(zoneId, zoneKey);

		// The localize button is offered only when flag 2 is set and app function bit 4 is
		// enabled.
		if (((flags & 2) == 2) && ((AppConfig.getInstance(getActivity()).getFunctions() & 4) == 4))
		{
			this.hasLocation = AppConfig.getInstance(getActivity()).getHstMonItems()[0].isLocalizable();
		}


	}

	@Override
	public void onClick(View v)
	{
		LogHelper.info(getScreenName(), "onClick");
		final int id = v.getId();

		if (id == R.id.btnLocalizeOrt)
		{
			final FragmentActivity activity = this.getActivity();
			if(activity != null) {
				((LocationRequester) activity).requestLocation(new LocationFetcher.OnLocationReceived() {
					@Override
					public void onLocationReceived(@Nullable Location location) {
						// pv is set before the point is built, because the point takes it from
						// AuskunftManager.getPv().
						AuskunftManager.setPv(AppConfig.getInstance(activity).getHstMonItems()[0].getPv());
						if(location == null){
							ErrorDialogs.showNoGps(getActivity());
						}else{
							Point point = new Point(location, AuskunftManager.getPv());
							requestPointSearch(point);
						}
					}
				});
			}
		}
	}

	private void startSearch(boolean stopsForArea, String text)
	{
		int pv;
		AusknftProzessRequest prozessParms;
		DownloadTask asyncTask;
		// stopsForArea selects the "ort" query with means included; otherwise the "vba" query is
		// used without them.
		String hsaus = stopsForArea ? "ort" : "vba";


		TicketProperties neededParams = AppConfig.getInstance(getActivity()).getItem(0, 0);
		pv = neededParams.groupCount;

		AuskunftManager.setPv(pv);

		Point point = new Point();
		point.setPV(pv);
		point.setOrtText(text);
		point.setTyp(5);
		AuskunftManager.setAddDummyFields(false);
		prozessParms = AuskunftManager.createRequestFromParams(new HsmQuery.Builder()
				.setText(hsaus)
				.setStartPoint(point)
				.setMode(1)
				.setIncludeMeans(stopsForArea)
				.build());
		asyncTask = new DownloadTask(this, "generic.AuskunftProzess");

		// Kept for the analytics call in onResult.
		analyticsParams = prozessParms.getTrackedParams();
		asyncTask.execute(prozessParms.toString(), null, null);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		// NOP
	}

	public void selectZone(String text,boolean findClosest)
	{
		// validateInput may already have saved a normalized text; this save then rewrites the slot
		// with the text as passed before moving on.
		if (validateInput(text)) {
			saveSelection(text);
			openFragment(ParamSelector.createStep(null, this), findClosest);
		}
	}

}
