/*
 * Lists route results for a start and destination, then hands a chosen route on to ticket
 * parameter selection. onResume either sends a price request built by buildRequest through a
 * DownloadTask or, when AuskunftManager already holds routes, replays onResult so the list is
 * rebuilt from them. onResult turns each route into a row of eintraege in the order of
 * AuskunftManager.getRoutes(), which lets onItemClick use the row position as a route index. A
 * click puts a new Ticket2 into ConnectorRouter. If the route's tariff is missing, a
 * TariffSwitcher download gets this fragment as its callback; otherwise onAction runs at once and
 * navigates to the first selection step.
 */
package de.norlalin.htd.android.lib.psa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ResultViewFragment;
import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TimeSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionParams;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PsaOverviewFragment extends ResultViewFragment implements
		DownloadCallback, View.OnClickListener, AdapterView.OnItemClickListener, ActionCallback {

	public AdapterView<ListAdapter> resultList;
	/**
	 * Rows for the SimpleAdapter, each holding a "title" string and an "icon" drawable id;
	 * onResult rebuilds it, and it must be set before showResults runs.
	 */
	public ArrayList<HashMap<String, Object>> eintraege;
	public String startText = "";
	public String zielText = "";
	/**
	 * Read from the ACTIVE_KVP preference, -1 when absent, and passed to TariffSwitcher when a
	 * route's tariff has to be downloaded.
	 */
	public int activeKvp;
	public PsaRequestData params = null;
	/**
	 * Kept between onItemClick and onAction, because onAction may run later through the
	 * TariffSwitcher callback.
	 */
	public Route selectedRoute;

	public PsaOverviewFragment() {
	}

	/**
	 * buildRequest reads this.params when it is set; screens built with the no-argument constructor
	 * should set params before a request is sent, or the request keeps the default page count.
	 */
	public PsaOverviewFragment(String start, String ziel, PsaRequestData params) {
		super();
		this.startText = start;
		this.zielText = ziel;
		this.params = params;
	}

	@Override
	public String getScreenName() {
		return "PSAOverview";
	}

	/**
	 * Ergebnisliste zaigen
	 */
	public final void showResults() {

		// Looked up again here because onResult can run straight from onResume; the adapter maps
		// the key "title" to text1 and "icon" to imageView1.
		resultList = (ListView) findViewOf(R.id.lv_vba_result);
		resultList.setOnItemClickListener(this);
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), eintraege,
				R.layout.htd_psa_eintrag_mit_icon, new String[] { "title",
				"icon" }, new int[] { R.id.text1, R.id.imageView1 });
		resultList.setAdapter(adapter);

		// An empty list shows panel two, the same panel used when the request reports an error.
		if (eintraege.isEmpty()) {
			showPanelTwo();
		} else {
			showPanelOne();
		}
		// Replaces the header set in onResume with a parameter title chosen through AppPrefs.log2
		// of bits[0] of the current ConnectorRouter selection.
		this.setHeaderTitle(AppConfig.getInstance(getActivity())
				.getParamTitle(
						AppPrefs.log2(ConnectorRouter
								.getSelection().bits[0]), 1));
	}

	public final SelectionParams buildRequest() {
		// The group count of the first configured item becomes the request count.
		int gc = AppConfig.getInstance(getActivity()).getItem(0, 0).groupCount;
		activeKvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);

		// This local params shadows the field, so this.params below is the PsaRequestData given to
		// the constructor.
		SelectionParams params = new SelectionParams();
		params.setRank(activeKvp);
		params.setCount(gc);
		if (this.params != null) {
			params.setPageCount(this.params.getDelay());
		}
		params.onPageScrolled(4);
		params.onPageChanged(4);

		params.setOrigin(startText);
		params.setOriginId(zielText);
		params.onPageSelected(2);
		return params;
	}

	public final void sendPriceRequest(SelectionParams params) {
		// Panel zero stays visible while the request runs; onResult later switches to panel one or
		// panel two.
		showPanelZero();
		// onResult matches this request name to recognise the answer.
		new DownloadTask(this, "generic.PreisstufenAuskunftProzess").execute(new String[] {
				AuskunftManager.buildRequestString(params), null, null });
	}

	@Override
	public void onResult(String requestName) {
		// Answers to any other request name are ignored.
		if (requestName.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
			// A valid error text means the request failed: the dialog shows it as the title with
			// the no-results message, and the list is not rebuilt.
			String errorMsg = ProcessDataHandler.takeErrorText();
			if (StringUtils.isValid(errorMsg)) {
				ErrorDialogs
						.showError(new ErrorDialogModel.ErrorDialogBuilder()
								.setContext(getActivity())
								.setSubMessage(requestName)
								.setTitle(errorMsg)
								.setMessage(
										getString(R.string.err_keine_PSA_Ergebnisse))
								.build());
				showPanelTwo();
			} else {
				LogHelper.info("PSAOverview", "PSA done!");
				// A new list replaces the old one, so replaying onResult from onResume does not
				// duplicate rows.
				eintraege = new ArrayList<HashMap<String, Object>>();
				List<Route> liste = AuskunftManager.getRoutes();
				for (Route route : liste) {
					HashMap<String, Object> zeile = new HashMap<String, Object>();
					// Concatenating with "" turns a null detail into the text "null" instead of
					// throwing.
					zeile.put("title", "" + route.getDetail());
					zeile.put("icon", R.drawable.ic_eintrag);
					eintraege.add(zeile);
				}
				showResults();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		resultList = (ListView) findViewOf(R.id.lv_vba_result);
		resultList.setOnItemClickListener(this);

		// The overview footer is hidden on this screen.
		findViewOf(R.id.screen_vba_overview_footer).setVisibility(View.GONE);
		activeKvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view returned by the superclass is ignored; this layout is inflated and returned
		// instead.
		super.onCreateView(inflater, container, savedInstanceState);

		// initialisiere UI
		return inflater
				.inflate(R.layout.screen_vba_overview, container, false);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogHelper.info("PSAOverview",
				AuskunftManager.getRoutes().get(position).getTitle());
		// Row positions match route indexes because onResult built the rows in getRoutes() order.
		Route route = AuskunftManager.getRoutes().get(position);

		Ticket2 selection = new Ticket2();
		// The new Ticket2 replaces the global selection before parameters are applied, so onAction
		// and showResults read this ticket.
		ConnectorRouter.setSelection(selection);
		boolean tariffAvailable = selection.applyParameter(
				route.getProdParams(), route.getPv(), route.getVias(), 2);
		selectedRoute = route;

		// A false result starts a tariff download for activeKvp and the route's pv, with this
		// fragment passed as the ActionCallback.
		if (!tariffAvailable) {
			new TariffSwitcher(getActivity(), this).downloadTariff(activeKvp,
					route.getPv());
		} else {
			onAction();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.menu_PSA));
		TextView tvStart = (TextView) findViewOf(R.id.tv_Start);
		tvStart.setText(startText);
		TextView tvZiel = (TextView) findViewOf(R.id.tv_Ziel);
		tvZiel.setText(zielText);
		// PsaParamsFragment clears the routes before it opens a new overview, so an empty list
		// means a fresh request is needed; otherwise the cached routes are shown again.
		if (AuskunftManager.getRoutes().size() == 0) {
			SelectionParams params = buildRequest();
			sendPriceRequest(params);
		} else {
			onResult("generic.PreisstufenAuskunftProzess");
		}
	}

	@Override
	public void onAction() {
		Ticket2 selection = ConnectorRouter.getSelection();
		// Parameters are applied again because onAction can run after a tariff download that
		// followed onItemClick.
		selection.applyParameter(selectedRoute.getProdParams(),
				selectedRoute.getPv(), selectedRoute.getVias(), 2);
		List<Screen2ListItem> ftlist = selection.getFilteredTickets();
		// Exactly one filtered ticket supplies its own next parameter types; zero or several
		// tickets fall back to a fixed type sequence.
		if (ftlist.size() == 1) {
			int[] types = ftlist.get(0).getNextParams();
			ConnectorRouter.getSelection().setTypes(types);
			LogHelper.error("PSAOverview", "genau 1 treffer -> wurde gew\u00e4hlt");
		} else {
			LogHelper.error("PSAOverview", "kein treffer -> standart");
			int[] types;
			// With fromFlags 0, the texts at indexes 7 and 8 are cleared and type 9 is part of the
			// sequence; otherwise type 9 is left out.
			if (selection.fromFlags == 0)
			{
				selection.texts[7] = "";
				selection.texts[8] = "";
				types = new int[] { 1, 7, 8, 9, 2, 11, 3, 4, 5, 6 };
			} else {
				types = new int[] { 1, 7, 8, 2, 11, 3, 4, 5, 6 };
			}
			ConnectorRouter.getSelection().setTypes(types);
		}

		// The selection's types and its serialized ticket become the arguments from which
		// ParamSelector builds the first selection step.
		Fragment tmp = ParamSelector.createStep(
				TicketArguments.toBundle(new TicketArguments.Builder()
						.setNextParams(
								ConnectorRouter.getSelection().getTypes())
						.setCurrTicket(
								ConnectorRouter.getSelection().serialize())
						.build()), null);
		// A time selection step is swapped for ProductSelectionFragment with the same arguments,
		// so this flow starts with product selection.
		if (tmp instanceof TimeSelectFragment) {
			Bundle args = tmp.getArguments();
			tmp = new ProductSelectionFragment();
			tmp.setArguments(args);
		}
		navigateTo(tmp);
	}
}
