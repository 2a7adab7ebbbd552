/*
 * Runs a connection search and lists the resulting connections, which are kept in the static state
 * of AuskunftManager. onResume shows start and destination, then either starts a search through a
 * DownloadTask or, when connections already exist, calls onResult directly with the same token.
 * onResult turns each connection into a row map in buildConnectionList and binds the rows in
 * showResults, which is also where every click listener is registered. Choosing a row stores its
 * index and departure time in the shared ticket selection before opening the ticket fragment.
 * passengerCount from the arguments switches between a normal search and a passenger-count search.
 */
package de.norlalin.htd.android.lib.vba;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ResultViewFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class VbaOverviewFragment extends ResultViewFragment implements DownloadCallback, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * One row map per connection, in the order of AuskunftManager.getVerbindungen(), so a list
	 * position is also the connection index.
	 */
	private ArrayList<HashMap<String, Object>> connections = new ArrayList<HashMap<String, Object>>();
	private ListView resultList = null;
	private ImageButton favoriteButton = null;
	/**
	 * Analytics parameters of the running search, set by startSearch and reset after each
	 * onResult.
	 */
	private SearchParams trackedParams;
	private int passengerCount = 0;

	@Override
	public String getScreenName() {
		return "VBAOverview";
	}

	private void buildConnectionList() {
		connections = new ArrayList<HashMap<String, Object>>();
		for (Verbindung con : AuskunftManager.getVerbindungen()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String title = con.getTitle();
			if (StringUtils.isValid(con.getDefaultPrice())) {
				title += " " + getString(R.string.msg_price_from, con.getDefaultPrice());
			}
			// The price is appended before splitting, so for a title "A|B" the price text ends up
			// in title2 after "B"; without a bar there is no title2 entry.
			String[] strings = title.split("\\|");
			map.put("title", strings[0].trim());
			if (strings.length > 1)
				map.put("title2", strings[1].trim());
			List<Teilstrecke> teilstrecken = con.getTeilstrecken();
			// A set, so an icon shared by several legs appears once; legs whose vehicle type code
			// is -2 add no icon.
			HashSet<Object> resList = new HashSet<Object>();
			for (Teilstrecke ts : teilstrecken) {
				if (ts.getVehicle().getTypeCode() != -2)
					resList.add(ts.getVehicle().getSmallIcon());
			}
			// All four slots start as the empty drawable so unused slots stay blank; showResults
			// binds only i0 to i3, so icons beyond the fourth are stored but not shown.
			for (int l = 0; l < 4; l++) {
				map.put("i" + l, R.drawable.sfz_typ_empty);
			}
			int l = 0;
			for (Object obj : resList) {
				map.put("i" + (l++), obj);
			}
			map.put("icon", R.drawable.ic_verbindungen);
			// Marked live when the first or the last leg has real-time information; a connection
			// without legs is never live.
			if (teilstrecken.size() > 0 && (teilstrecken.get(0).isEchtzeitauskunft() || teilstrecken.get(teilstrecken.size() - 1).isEchtzeitauskunft()))
				map.put("live", R.drawable.live);
			else
				map.put("live", R.drawable.leer);
			connections.add(map);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			passengerCount = getArguments().getInt("smPassengerCount", 0);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.main_menu_cfg, menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		if (!handled && item.getItemId() == R.id.menu_item_AppConfig) {
			handled = true;
			Navigator navigator = getNavigationListener();
			if (navigator != null)
				navigator.navigateToId(R.string.title_app_cfg, null);
		}
		return handled;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.screen_vba_overview, container, false);
		resultList = (ListView) findViewOf(R.id.lv_vba_result);
        // Looked up in the freshly inflated view; onResume and onClick use it, so onCreateView
        // must have run first.
        favoriteButton = (ImageButton) view.findViewById(R.id.btn_als_favorit);
		return view;
	}

	private void openTicketFragment() {
		TicketArguments ticketArgs = TicketArguments.fromBundle(getArguments());
		// Always opens the first configured item and carries this fragment's ticket arguments over
		// into the new fragment's own arguments.
		Fragment fragment = VbaConnectionFragment.newInstance(AppConfig.getInstance(ConnectorRouter.getAppContext()).getVbaItems()[0]);
		Bundle args = TicketArguments.mergeToBundle(ticketArgs, fragment.getArguments());
		fragment.setArguments(args);
		super.navigateTo(fragment);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The index must be stored before openTicketFragment runs; position matches the connection
		// index because the rows follow getVerbindungen().
		AuskunftManager.setVerbindungIndex(position);
		setDepartureTime(AuskunftManager.getVerbindungen().get(position).getFrueher().getTimeInMillis());
		openTicketFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.menu_VBA));
		Point startPoint = AuskunftManager.getStartPointCopy();
		Point zielPoint = AuskunftManager.getZielPointCopy();
		((TextView)findViewOf(R.id.tv_Start)).setText(startPoint.getPointText());
		((TextView)findViewOf(R.id.tv_Ziel)).setText(zielPoint.getPointText());
		// With cached connections no request is sent; onResult re-renders them and also logs a
		// search-results event.
		if (AuskunftManager.getVerbindungen().size() == 0)
            startSearch();
		else
		    onResult("generic.AuskunftProzess");
		// The favorite button is shown only for a normal search (passengerCount 0) and is turned
		// yellow when the destination favorite is already stored.
		if (passengerCount == 0) {
            favoriteButton.setVisibility(View.VISIBLE);
            KvpEntry fav = AuskunftManager.createZielFavorite();
            HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
            if (db.existsFavorite(fav))
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
        } else
        	favoriteButton.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == favoriteButton.getId()) {
			KvpEntry fav = AuskunftManager.createZielFavorite();
			if (fav != null) {
				HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
				// A false result from storeFavorite is treated as the favorite already existing,
				// so the click deletes it instead, which makes the button a toggle.
				if (db.storeFavorite(fav)) {
					favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
					Toast.makeText(getActivity(), getString(R.string.msg_VBAFavoritGespeichert), Toast.LENGTH_SHORT).show();
				} else {
					favoriteButton.setImageResource(R.drawable.ic_fav);
					db.deleteFavoriteById(db.findFavoriteId(fav));
				}
			}
		} else if (view.getId() == R.id.start_ziel) {
		    navigateTo(AuskunftManager.createFragmentWithArgs(10, getArguments()));
		} else if (view.getId() == R.id.btn_frueher) {
			// Earlier and later searches move the calendar to the first connection's earlier time
			// or the last connection's later time; these listeners are set only in showResults,
			// which runs only when connections exist.
			AuskunftManager.setCalendar(AuskunftManager.getVerbindungen().get(0).getFrueher());
			startSearch();
		} else if (view.getId() == R.id.btn_spaeter) {
			AuskunftManager.setCalendar(AuskunftManager.getVerbindungen().get(AuskunftManager.getVerbindungen().size()-1).getSpaeter());
			startSearch();
		}
	}

    private void setDepartureTime(long time) {
        Ticket2 ticket = ConnectorRouter.getSelection();
        // The level comes from the filter in bits[2]; setMode receives it whether or not the time
        // was stored.
        int level = AppConfig.getLevelForFilter(ticket.bits[2]);
        // the departure time is only stored for a non-zero level
        if (level != 0) {
            ticket.bits[6] = time;
            ticket.filled[6] = true;
        }
        ticket.setMode(level);
    }

    private void startSearch() {
		// Panel zero is shown while the request runs; the task gets this fragment as callback and
		// the same token that onResume passes to onResult.
		showPanelZero();
		DownloadTask task = new DownloadTask(this, "generic.AuskunftProzess");
		AusknftProzessRequest auskunft = AuskunftManager.createRequest(AuskunftManager.loadOptionen(getActivity()));
		// Falls back to empty parameters so a request without tracked parameters still logs an
		// empty set.
		trackedParams = auskunft.getTrackedParams() == null ? new SearchParams.SearchParamsBuilder().build() : auskunft.getTrackedParams();
		String dataToSend = auskunft.toString();
        // For passengerCount 2 the body becomes
        // "<smSearch>true</smSearch><passengerCount>2</passengerCount>" followed by the request
        // text; with 0 it is sent unchanged.
        dataToSend = passengerCount > 0 ? "<smSearch>true</smSearch><passengerCount>" + passengerCount + "</passengerCount>" + dataToSend : dataToSend;
		task.execute(dataToSend, null, null);
	}

	@Override
	public void onResult(String token) {
		// With no connections there is an error dialog titled with the pending message, with the
		// token as sub-message, and panel two is shown; the list is not rebuilt.
		if (AuskunftManager.getVerbindungen().size() == 0) {
			ErrorDialogModel errorDialogModel = new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setSubMessage(token).setTitle(AuskunftManager.takePendingMessage()).setMessage(getString(R.string.err_keine_Ergebnisse)).build();
			ErrorDialogs.showError(errorDialogModel);
			showPanelTwo();
		} else {
			buildConnectionList();
			showResults();
		}
		AnalyticsEvents.logSearchResults(token, ProcessDataHandler.takeErrorText(), trackedParams);
		// Reset so that a later onResult from onResume does not log this search's parameters
		// again.
		trackedParams = new SearchParams.SearchParamsBuilder().build(); //reset
	}

	private void showResults() {
		resultList = (ListView) findViewOf(R.id.lv_vba_result);
		// Keys and view ids pair up by position: title to text1, title2 to text1a, icon to
		// imageView1, i0 to i3 to the four vehicle images, and live to imgLive.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), connections, R.layout.vbaverbindung_listitem, new String[] { "title",
				"title2", "icon", "i0", "i1", "i2", "i3", "live" }, new int[] { R.id.text1, R.id.text1a, R.id.imageView1, R.id.imgFZ1,
				R.id.imgFZ2, R.id.imgFZ3, R.id.imgFZ4, R.id.imgLive });
		if (connections.isEmpty())
			showPanelTwo();
		else
			showPanelOne();
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(this);
		findViewOf(R.id.start_ziel).setOnClickListener(this);
		findViewOf(R.id.btn_frueher).setOnClickListener(this);
		findViewOf(R.id.btn_spaeter).setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
	}
}
