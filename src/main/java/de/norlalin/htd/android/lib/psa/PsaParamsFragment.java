/*
 * Collects start and destination text, checks it against a suggestion list and opens
 * PsaOverviewFragment with both texts. onCreate loads the first PSA ticket configuration.
 * onActivityCreated depends on that: it decodes the configuration's bit flags and loads
 * suggestions from HandyTicketDatabase, and onResume then binds those suggestions to both input
 * fields. Enter or Search in a field runs validateInput, which may send an "ort" or "vba" request,
 * and trims rejected text with trimToSuggestion. The search button, or Enter in the destination
 * field once a start text exists, clears the cached routes and navigates on.
 */
package de.norlalin.htd.android.lib.psa;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.Calendar;
import java.util.List;

/**
 * Entry screen for start and destination, with suggestions taken from the tariff word list. Its
 * behaviour is set by bit flags from the first PSA ticket configuration.
 */
public class PsaParamsFragment extends BaseFragment implements View.OnClickListener,
		View.OnFocusChangeListener, DownloadCallback, View.OnKeyListener {

	public PsaRequestData psaParams = null;
	public AutoCompleteTextView startEdit = null;
	public AutoCompleteTextView destEdit = null;
	public Button searchButton = null;
	public String startInput = "";
	public String destInput = "";
	/**
	 * Set from getDirection() of the configuration and used together with kvpId to select the word
	 * list entries.
	 */
	public String productCode = "";

	/**
	 * Bit field taken from getSequence(); onActivityCreated decodes each bit into one of the
	 * booleans below.
	 */
	public int flags = 0;

	/**
	 * Suggestions in word list order; validateInput and trimToSuggestion compare against them
	 * ignoring case.
	 */
	public String[] suggestions = new String[0];
	public boolean allowUnknown = false;
	/**
	 * Set after the first accepted input; later validateInput calls return 0 at once, so
	 * validateInput sends at most one search.
	 */
	public boolean searchDone = false;
	public boolean matchedSuggestion = false;
	public boolean numericAllowed = false;
	public boolean emptyAllowed = false;
	public boolean orteSearch = false;
	public boolean forceVbaSearch = false;
	public boolean forceOrtSearch = false;
	/**
	 * Read from the ACTIVE_KVP preference, -1 when absent; it selects the word list and is sent as
	 * orgId of search requests.
	 */
	public int kvpId = 0;

	public SearchParams trackedParams;

	@Override
	public String getScreenName() {
		return "PSAParams";
	}

	/**
	 * "ort" runs a place search; anything else runs "vba". Only "vba" gets the current date and
	 * time with the arrival flag. trackedParams is kept so onResult can log the search.
	 */
	public final void sendSearch(boolean orteSearch, String text) {
		// The group count of the first configured item is sent as orgPv.
		TicketProperties item = AppConfig.getInstance(getActivity()).getItem(
				0, 0);

		AusknftProzessRequest.ProzessRequestBuilder builder = new AusknftProzessRequest.ProzessRequestBuilder()
				.setRqp(
						orteSearch ? "ort"
								: "vba").setOrgPv(
						item.groupCount).setOrgId(this.kvpId).setOrtVon(text);

		if (!orteSearch) {
			Calendar cal = Calendar.getInstance();
			builder.setDatum(DateUtil.formatDatePadded(cal))
					.setZeit(DateUtil.formatTimeOfDayPadded(cal))
					.setIsArrival(Boolean.TRUE);
		}
		AusknftProzessRequest req = builder.build();
		trackedParams = req.getTrackedParams();
		new DownloadTask(this, "generic.AuskunftProzess").execute(new String[] {
				req.toString(), null, null });
	}

	@Override
	public void onResult(String requestName) {
		if (requestName.compareTo("generic.AuskunftProzess") == 0) {
			LogHelper.error("PSAParams", "onDataInFromToZone");
			// The error text is taken from ProcessDataHandler and logged together with the search
			// parameters of the request.
			AnalyticsEvents.logSearchResults(requestName,
					ProcessDataHandler.takeErrorText(), trackedParams);
			// Reset to empty parameters so that a later result is not logged with this search's
			// values.
			trackedParams = new SearchParams.SearchParamsBuilder().build();
		}
	}

	/**
	 * Returns 8000 for empty text when empty input is not allowed, 8001 for text that matches no
	 * suggestion when unknown input is not allowed, and 0 otherwise, including when numeric text
	 * is rejected.
	 */
	public final int validateInput(String text) {
		if (searchDone) {
			return 0;
		}

		// look for exact match
		matchedSuggestion = false;
		// An exact match ignoring case replaces the text with the suggestion's own spelling, e.g.
		// "bremen" becomes "Bremen" when "Bremen" is a suggestion.
		for (int i = 0; i < suggestions.length; i++) {
			if (text.compareToIgnoreCase(suggestions[i]) == 0) {
				matchedSuggestion = true;
				text = suggestions[i];

				break;
			}
		}

		boolean isNumeric = AppPrefs.isNumeric(text);

		// check if length is non zero if not allowed
		if (text.length() == 0 && !emptyAllowed) {
			return 8000;
		}
		// give up if number not allowed but one is entered
		else if (isNumeric) {
			if (!numericAllowed) {
				return 0;
			}
			// Leading zeros are dropped, e.g. "0042" becomes "42".
			text = Integer.toString(Integer.parseInt(text));
		}
		// give up if unknown is not entered and not allowed
		else if (!allowUnknown && !matchedSuggestion) {
			return 8001;
		}

		// A place search is forced only for non-numeric text. Otherwise a vba search runs when
		// orteSearch is set and nothing matched, or when forceVbaSearch is set; with none of
		// these, no request is sent.
		if (forceOrtSearch && !isNumeric) {
			sendSearch(true, text);
		} else if ((orteSearch && !matchedSuggestion) || forceVbaSearch) {
			sendSearch(false, text);
		}

		// The normalized text stays local to this method; callers keep the text they passed in.
		searchDone = true;
		return 0;
	}

	/**
	 * Drops characters from the end until some suggestion starts with the remaining text, ignoring
	 * case, then returns that whole suggestion; with no match at any length the result is empty.
	 * With suggestions {"Hamburg"}, "Hamx" fails against "Hamb", "Ham" matches, and "Hamburg" is
	 * returned.
	 */
	public final String trimToSuggestion(String text) {
		boolean match = false;
		while (!match && text.length() > 0) {
			int len = text.length();
			for (int i = 0; i < suggestions.length; i++) {
				int mlen = len < suggestions[i].length() ? len : suggestions[i].length();
				if (suggestions[i].substring(0, mlen).compareToIgnoreCase(text) == 0) {
					match = true;
					text = suggestions[i];
					break;
				}
			}

			if (!match) {
				text = text.substring(0, len - 1);
			}
		}

		return text;
	}

	/**
	 * Fills the array used by validateInput, trimToSuggestion and the field adapters; it has to
	 * run before onResume builds the adapters.
	 */
	public final void setSuggestions(List<String> arrayList) {
		suggestions = new String[arrayList.size()];

		int idx = 0;
		for (String suggestion : arrayList) {
			suggestions[idx] = suggestion;
			idx++;
		}
	}

	// Life Cycle
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		kvpId = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
		// psaParams must already have been loaded by onCreate.
		productCode = psaParams.getDirection();
		flags = psaParams.getSequence();
		// Each bit switches on one behaviour, e.g. flags 0x0A sets allowUnknown and numericAllowed
		// and leaves the other four off.
		orteSearch = (flags & 0x01) == 0x01;
		allowUnknown = (flags & 0x02) == 0x02;
		emptyAllowed = (flags & 0x04) == 0x04;
		numericAllowed = (flags & 0x08) == 0x08;
		forceVbaSearch = (flags & 0x10) == 0x10;
		forceOrtSearch = (flags & 0x20) == 0x20;

		setSuggestions(HandyTicketDatabase.getInstance(getActivity())
				.getWordlistEntries(kvpId, productCode));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		psaParams = AppConfig.getInstance(getActivity()).getPsaTicket(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.screen_psa_params, container, false);
	}

	// Handle Events
	@Override
	public void onClick(View v) {
		PsaOverviewFragment nextFragment = null;
		// Only the search button creates a next screen; for any other view, navigateTo receives
		// null.
		if (v == searchButton) {
			// Clearing the routes makes the new overview send a fresh request in its onResume.
			AuskunftManager.clearRoutes();
			startInput = startEdit.getText().toString();
			destInput = destEdit.getText().toString();
			nextFragment = new PsaOverviewFragment(startInput, destInput,
					psaParams);
		}
		navigateTo(nextFragment);
	}

	@Override
	public void onFocusChange(View v, boolean gotFocus) {
		LogHelper.debug("PSAParams", "onFocusChange: " + v.getId() + " / " + gotFocus);

		if (v == startEdit && gotFocus) {
			onClick(startEdit);
		} else if (v == destEdit) {
			onClick(destEdit);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Only the release of Enter or Search is handled; the key-down event and all other keys
		// pass through unconsumed.
		if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (v.getId() == startEdit.getId()) {
				String text = startEdit.getText().toString();
				text = text.substring(0, Math.max(0, text.length() - 1)); // remove the
				// control
				// character
				int rc = validateInput(text);
				if (rc == 8001
						|| rc == 8000) {
					text = trimToSuggestion(text);
				}

				startInput = text;
				startEdit.setText(text);

				// Focus moves to the destination field so that its Enter completes the form.
				destEdit.requestFocus();

			} else if (v.getId() == destEdit.getId()) {
				String text = destEdit.getText().toString();
				text = text.substring(0, Math.max(0, text.length() - 1)); // remove the
																// control
																// character
				int rc = validateInput(text);
				if (rc == 8001
						|| rc == 8000) {
					text = trimToSuggestion(text);
				}
				destEdit.setText(text);
				destInput = text;

				// Navigation happens only when a start text exists; otherwise focus goes back to
				// the start field.
				if (StringUtils.isValid(startInput)) {
					AuskunftManager.clearRoutes();
					navigateTo(new PsaOverviewFragment(startInput, destInput,
							psaParams));
				} else {
					startEdit.requestFocus();
				}
			} else {
				// Key events from other views stay unconsumed.
				return consumed;
			}
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.menu_PSA));

		// initialize input fields
		startEdit = (AutoCompleteTextView) findViewOf(R.id.vba_start_edittext);
		// The configuration's stop name becomes the start hint and its stop id the destination
		// hint, each only when it is valid.
		if (StringUtils.isValid(psaParams.getStopName())) {
			startEdit.setHint(psaParams.getStopName());
		}
		startEdit.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.psa_suggest_item, suggestions));
		startEdit.setOnKeyListener(this);
		// Restores the last entered text, because the views are looked up and filled again each
		// time the screen resumes.
		startEdit.setText(startInput);

		destEdit = (AutoCompleteTextView) findViewOf(R.id.vba_destination_edittext);
		if (StringUtils.isValid(psaParams.getStopId())) {
			destEdit.setHint(psaParams.getStopId());
		}
		destEdit.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.psa_suggest_item, suggestions));
		destEdit.setOnKeyListener(this);
		destEdit.setText(destInput);

		searchButton = (Button) findViewOf(R.id.vba_suche_button);
		searchButton.setOnClickListener(this);
		searchButton.setOnFocusChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		hideKeyboard();
	}
}
