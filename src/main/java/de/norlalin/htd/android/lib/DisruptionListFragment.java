/*
 * Shows the disruption messages stored for the ACTIVE_KVP value and refreshes them from the sales
 * server. onActivityCreated sends a download request and at once shows what the database already
 * holds. onResult shows the list again once the download finishes without error. showItems
 * rebuilds the rows through loadItems and picks one of two adapters: a placeholder adapter with no
 * click handling, or a message adapter whose rows open either a web view or an info dialog.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.ausk.AuskunftMessage;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel.ErrorDialogBuilder;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest.NetworkRequestBuilder;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DisruptionListFragment extends BaseFragment implements DownloadCallback, AdapterView.OnItemClickListener {

	public ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	public ListView listView = null;

	/**
	 * sets list items
	 */
	public final void loadItems() {
		// A fresh list is built on each call, so rows never pile up across refreshes.
		items = new ArrayList<>();

		// Anzeigen gespeicherter Stoerungen:
		final SharedPreferences settings = AppPrefs.getPreferences();
		// -1 is read when no active KVP has been stored, and the database query then uses -1 as
		// its key.
		final int activeKvp = settings.getInt("ACTIVE_KVP", -1);
		final List<AuskunftMessage> stoerungen = new ArrayList<>(HandyTicketDatabase.getInstance(getActivity()).getDisruptions(activeKvp));

		for (AuskunftMessage stoermeldung : stoerungen) {
			final String firstColumn = DateUtil.formatDateTimeMinutes(stoermeldung.getDate());

			final HashMap<String, Object> map = new HashMap<>();
			map.put("datetime", firstColumn);
			map.put("text", stoermeldung.getText());
			// The message object is stored under a key the adapter does not bind, so onItemClick
			// can recover it by row position.
			map.put("stoer_obj", stoermeldung);

			items.add(map);
		}
	}

	@Override
	public String getScreenName() {
		return "StoerungsMeldungen";
	}

	/**
	 * show items
	 */
	public final void showItems() {
		SimpleAdapter f;

		loadItems();

		// With nothing stored, placeholder rows from menuEntries are shown and isBusy is set. The
		// click listener is cleared in this branch.
		if (items.size() == 0) {/**
		 * Add a placeholder in case there are no entries
		 */
			addNoEntriesPlaceholder();

			isBusy = true;

			f = new SimpleAdapter(getActivity(), menuEntries, R.layout.menu_row_text_only, new String[] {
					"title"
			}, new int[] {
					R.id.txt_title
			});

			listView.setAdapter(f);
			listView.setOnItemClickListener(null);
		} else {// Make a standard adapter that shows items stored in "values".

			f = new SimpleAdapter(getActivity(), items, R.layout.stoermeld_listitem, new String[] {
					"datetime", "text"
			}, new int[] {
					R.id.text1, R.id.text_stoermeld
			});

			isBusy = false;

			listView.setAdapter(f);
			// Clicks are wired only here, so onItemClick runs only when items holds real messages
			// and the position indexes into it.
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onResult(String process) {

		// An empty error text means the request succeeded. Any other text becomes the dialog
		// title, with the process name below it.
		final String errormsg = ProcessDataHandler.takeErrorText();

		// Fehlertest
		if (errormsg.length() == 0) {

			FragmentActivity activity = getActivity();
			// The callback may arrive after the fragment is detached, when getActivity returns
			// null and the list cannot be rebuilt.
			if (activity != null) {
				showItems();
			}
		} else {
			// Es ist ein Fehler aufgetreten!
			ErrorDialogs.showError(new ErrorDialogBuilder().setContext(getActivity()).setSubMessage(process).setTitle(errormsg)
					.build());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Laden Daten vom Server
		final String processName = "generic.DownloadProzess";
		final SharedPreferences settings = AppPrefs.getPreferences();
		final int activeKvp = settings.getInt("ACTIVE_KVP", -1);

		// kommunikation mit Verkaufsserver
		final String payload = "<downloadStoerungsmeldung kvpId=\"" + activeKvp + "\"/>";

		// This is true when nothing is stored for this KVP. When messages are already stored, the
		// request is sent with authentication disabled.
		final boolean disruptionSet = HandyTicketDatabase.getInstance(getActivity()).getDisruptions(activeKvp).size() == 0;

		final NetworkRequestBuilder builder = new NetworkRequestBuilder().setSession(this).setProcessName(processName)
				.setPayload(payload);

		if (!disruptionSet) {
			builder.disableAuthentication();
		}

		RequestLauncher.launch(builder.build());

		// Shows the stored messages right away, without waiting for the download launched above.
		showItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout container.
		final View view = inflater.inflate(R.layout.frag_list, container, false);

		listView = (ListView) view.findViewById(R.id.main_listview);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

		// Example: a message with an empty url but valid html still opens the web fragment, which
		// then loads the html because its url check fails.
		final AuskunftMessage m = (AuskunftMessage) items.get(position).get("stoer_obj");

		// set web view if available
		if (StringUtils.isValid(m.getHtml()) || StringUtils.isValid(m.getUrl())) {
			final DisruptionWebFragment f = new DisruptionWebFragment(m);
			final Resources resources = getResources();
			f.setTitle(resources.getString(R.string.lbl_Stoerungsmeldung));
			navigateTo(f);
		} else {
			InfoDialogs.createInfoDialog(getActivity(), m.getText());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setHeaderTitle(getString(R.string.menu_Stoerungen));
	}
}
