/*
 * Shows the tickets bought on the device in two tabs, single tickets through TicketListAdapter and
 * distinct multi-ride tickets through PurchasedSectionAdapter, both read from HandyTicketDatabase
 * by readDatabase, which runs again on every resume, tab switch and finished sync. Sync requests
 * go through RequestLauncher with this fragment as session, and their outcome comes back in
 * onResult, which shows errors, requests the tickets themselves while ProcessDataHandler's flag is
 * set, or redraws the list. A long press builds an action popup for selectedTicket; buying again
 * or saving a favourite first switches the tariff region, and onAction, the ActionCallback method,
 * reads activateBuyAgain to pick the next screen.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopupDialogs;
import de.norlalin.htd.android.lib.dialog.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.ConnectionCheck;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.NotificationHandler;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.system.SystemListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class TicketListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DownloadCallback,
		ActionCallback, OnClickListener {
	
	public ListView list = null;
	/**
	 * soapData feeds tab 1 and gekaufteABList tab 2; readDatabase clears and refills both in place
	 * before building a new adapter over them.
	 */
	public final List<Ticket2> soapData = new ArrayList<Ticket2>();
	public List<Ticket2> gekaufteABList = new ArrayList<Ticket2>();
	/**
	 * Set by a long press or a tab-2 tap and read by buildPopupItems, handlePopupAction and
	 * onAction; it stays null until one of those has happened.
	 */
	public Ticket2 selectedTicket = null;
	public View footerView = null;
	/**
	 * true makes onAction open the parameter selection for buying again, false sends it back to
	 * this fragment after a favourite was saved.
	 */
	public boolean activateBuyAgain = true;
	/**
	 * Cleared by openTicketDetail so the next onStart skips its automatic sync once; onStart then
	 * sets it back.
	 */
	public boolean doReloadOnStart = true;
	public Button tab1Button = null;
	public Button tab2Button = null;
	public boolean isLoggedIn = false;
	/**
	 * 1 means single tickets and 2 multi-ride tickets; readDatabase, the menu and both click
	 * handlers branch on it.
	 */
	public int activeTab = 1;
	/**
	 * Stored PIN, refreshed in onStart and sent as client id with the sync requests.
	 */
	public String sessionId;

	/**
	 * Cancels the ticket notification and reloads both lists. When both are empty, the list shows
	 * menuEntries with the placeholder and loses its item click listener; otherwise the adapter of
	 * the active tab is installed. With data present but an activeTab other than 1 or 2, no new
	 * adapter is set.
	 */
	public final void readDatabase() {
		NotificationHandler.getInstance(getActivity().getApplicationContext()).cancelTicketNotification();
		soapData.clear();
		soapData.addAll(HandyTicketDatabase.getInstance(getActivity()).getAllTickets());
		gekaufteABList.clear();
		gekaufteABList.addAll(HandyTicketDatabase.getInstance(getActivity()).getDistinctTickets());
		if (soapData.size() == 0 && gekaufteABList.size() == 0) {
			addNoEntriesPlaceholder();
			// While isBusy is set, onItemClick ignores taps and a long press requests a
			// reload instead of opening the popup.
			isBusy = true;
			SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), menuEntries, R.layout.menu_row_text_only,
					new String[] { "title" }, new int[] { R.id.txt_title });
			list.setAdapter(simpleAdapter);
			list.setOnItemClickListener(null);
		} else {
			if (activeTab == 1) {
				isBusy = false;
				TicketListAdapter listAdapter = new TicketListAdapter(getActivity(), soapData,
						R.layout.gekaufte_tickets_listitem);
				list.setAdapter(listAdapter);
				list.setOnItemClickListener(this);
			} else if (activeTab == 2) {
				isBusy = false;
				PurchasedSectionAdapter sectionAdapter = new PurchasedSectionAdapter(getActivity(), gekaufteABList,
						R.layout.gekaufte_abschnitte_listitem);
				list.setAdapter(sectionAdapter);
				list.setOnItemClickListener(this);
			}
		}
		setHeaderTitle(getString(R.string.menu_TicketGekaufte));
	}

	@Override
	public void onResult(String methodName) {
		// Any error text is shown and ends the method, so neither the flag nor the list is
		// touched.
		String error = ProcessDataHandler.takeErrorText();
		if (error.length() != 0) {
			ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
									.setContext(getActivity())
									.setTitle(error)
									.build();
			ErrorDialogs.showError(model);
			return;
		} else {
			// The storno action in handlePopupAction sends this process name, so this toast
			// confirms a cancellation.
			if (methodName.compareTo("web.ManageTicketsProzess") == 0) {
				Toast.makeText(getActivity(), getString(R.string.info_ticket_storniert), Toast.LENGTH_LONG).show();
			}
			// While the flag is set, a second sync with gettickets asks for the tickets instead of
			// the list, and the flag is cleared so a later result redraws; when not logged in, the
			// flag is only cleared.
			if (ProcessDataHandler.isFlag()) {
				if (isLoggedIn) {
					NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder();
					builder.setSession(this);
					builder.setProcessName("generic.SyncTicketStoreProzess");
					builder.setPayload("<syncStore/><ticketsynchronization><gettickets/></ticketsynchronization>");
					builder.setClientId(sessionId);
					RequestLauncher.launch(builder.build());
				}
				ProcessDataHandler.setFlag(false);
			} else if (getActivity() != null) {
				readDatabase();
				if (gekaufteABList.size() > 0) {
					findViewOf(R.id.ll_reiter).setVisibility(View.VISIBLE);
					tab1Button.setOnClickListener(this);
					tab2Button.setOnClickListener(this);
					list.removeFooterView(footerView);
					activateTab(activeTab);
				} else {
					findViewOf(R.id.ll_reiter).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Asks the ticket store for the ticket list. The menu, the popup and onStart pass true to skip
	 * authentication, while a long press on the empty list passes false.
	 */
	public final void loadTickets(boolean withoutAuthentication) {
		NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder();
		builder.setSession(this);
		builder.setProcessName("generic.SyncTicketStoreProzess");
		builder.setPayload("<syncStore/><ticketsynchronization><getticketslist/></ticketsynchronization>");
		builder.setClientId(sessionId);
		if (withoutAuthentication) {
			builder.disableAuthentication();
		}
		RequestLauncher.launch(builder.build());
	}

	/**
	 * Disables the button of the chosen tab, shows the non-selectable multi-ride footer only on
	 * tab 2, then stores the tab and rebuilds the list. Any other value leaves buttons and footer
	 * unchanged but still becomes activeTab.
	 */
	public final void activateTab(int tab) {
		switch (tab) {
		case 1:
			tab1Button.setEnabled(false);
			tab2Button.setEnabled(true);
			list.removeFooterView(footerView);
			break;
		case 2:
			tab1Button.setEnabled(true);
			tab2Button.setEnabled(false);
			list.addFooterView(footerView, null, false);
			break;
		default:
			break;
		}
		activeTab = tab;
		readDatabase();
	}

	/**
	 * Entries in order: buy again for normal tickets, favourite for standard tickets with
	 * favourite data, then delete for a ticket without barcode or cancel for one with barcode
	 * while the storno deadline lies ahead, and refresh when reg_mob is set. handlePopupAction
	 * matches the chosen label text against these same strings.
	 */
	public final List<PopupItem> buildPopupItems(String reg_mob) {
		List<PopupItem> popupItems = new ArrayList<PopupItem>();

		if (selectedTicket.isNormal()) {
			popupItems.add(new PopupItem (getString(R.string.polish_command_tick_nochmal)));
		}

		if (StringUtils.isValid(selectedTicket.getFavorite()) && selectedTicket.isStandard()) {
			popupItems.add(new PopupItem (getString(R.string.lbl_zu_Favoriten)));
		}

		if (selectedTicket.getBarcode().length() == 0) {
			popupItems.add(new PopupItem (getString(R.string.polish_command_delete)));
		} else {
			Calendar endeStornofrist = DateUtil.parseXmlDateTime(selectedTicket.getStornoEnd());
			Calendar now = Calendar.getInstance();
			// A storno end that does not parse gives null and hides the cancel entry; otherwise
			// the entry appears only while now is strictly before the deadline.
			if (endeStornofrist != null) {
				if (now.getTimeInMillis() < endeStornofrist.getTimeInMillis()) {
					popupItems.add(new PopupItem(getString(R.string.polish_command_tick_storno)));
				}
			}
		}

		if (!TextUtils.isEmpty(reg_mob)) {
			popupItems.add(new PopupItem (getString(R.string.mi_UpdateList)));
		}
		return popupItems;
	}

	public final void handlePopupAction(String action) {
		// Buying again only records the choice and starts the tariff switch; the navigation
		// happens in onAction.
		if (getString(R.string.polish_command_tick_nochmal).equals(action)) {
			activateBuyAgain = true;
			new TariffSwitcher(getActivity(), this).switchToOrg(selectedTicket.getKvpId());
			AnalyticsEvents.logViewItem("buy_again");
		} else if (getString(R.string.lbl_zu_Favoriten).equals(action)) {
			activateBuyAgain = false;

			// The favourite string is loaded into the shared selection and the region switched
			// before toTicketEntry turns the selection into an entry for the database.
			ConnectorRouter.getSelection().parseFrom(selectedTicket.getFavorite());
			new TariffSwitcher(getActivity(), this).switchToOrg(selectedTicket.getKvpId());
			VerbundHolder.setVerbundId(selectedTicket.getKvpId());

			// Stays the error title when the ticket gives no favourite entry. A false result from
			// storeFavorite shows the already-saved message.
			int messageResId = R.string.title_Fehler;
			KvpEntry defaultIcon = ConnectorRouter.getSelection().toTicketEntry();
			if (defaultIcon != null) {
				if (HandyTicketDatabase.getInstance(getActivity()).storeFavorite(defaultIcon)) {
					messageResId = R.string.msg_TicketFavoritGespeichert;
				} else {
					messageResId = R.string.msg_TicketFavoritBereitsGespeichert;
				}
			}
			Toast.makeText(getActivity(), getString(messageResId), Toast.LENGTH_SHORT).show();
		} else if (getString(R.string.polish_command_tick_rueck).equals(action)) {
			// the tariff switch is started, but the return trip is always reported as unavailable
			try {
				new TariffSwitcher(getActivity(), this).switchToOrg(selectedTicket.getKvpId());
				throw new Exception();
			} catch (Exception e) {
				ErrorDialogs.showNoReturnTrip(getActivity());
			}
		} else if (getString(R.string.polish_command_delete).equals(action)) {
			// The local copy goes first, so the ticket vanishes from the list even when the user
			// is not logged in or the server request reports an error.
			HandyTicketDatabase.getInstance(getActivity()).deleteTicket(selectedTicket.getTicketId());

			if (isLoggedIn()) {
				NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder();
				builder.setSession(this);
				builder.setProcessName("generic.SyncTicketStoreProzess");
				StringBuilder sb = new StringBuilder("<syncStore/><ticketsynchronization>");
				// For ticket T1 in kvp 7 the payload becomes
				// <syncStore/><ticketsynchronization><deleteticket ticket="T1"
				// kvp="7"/></ticketsynchronization>.
				sb.append("<deleteticket ticket=\""
						+ selectedTicket.getTicketId());
				sb.append("\" kvp=\"" + selectedTicket.getKvpId() + "\"/>");
				sb.append("</ticketsynchronization>");
				builder.setPayload(sb.toString());
				builder.disableAuthentication();
				builder.setClientId(sessionId);
				RequestLauncher.launch(builder.build());
			}
			readDatabase();
		} else if (getString(R.string.polish_command_tick_storno).equals(action)) {
			// Cancelling needs a stored uid; the request sends the stored PIN as client id, and
			// its result is reported in onResult.
			if (HandyTicketDatabase.getInstance(getActivity()).hasUid()) {
				NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder();
				builder.setSession(this);
				builder.setProcessName("web.ManageTicketsProzess");
				builder.setPayload("<ticket>" + selectedTicket.getTicketId() + "</ticket>");
				builder.setMethod("storniereTicket");
				builder.setClientId(CredentialStore.getStoredPin());
				RequestLauncher.launch(builder.build());
			} else {
				ErrorDialogs.showLoginAgain(getActivity());
			}
		} else if (getString(R.string.mi_UpdateList).equals(action)) {
			// Reads REG_MOB again instead of relying on the value the popup was built with.
			if (!TextUtils.isEmpty(AppPrefs.getPreferences().getString("REG_MOB", ""))) {
				loadTickets(true);
			} else {
				ErrorDialogs.showFunctionNeedsLogin(getActivity());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == tab1Button) {
			activateTab(1);
		} else if (v == tab2Button) {
			// Only tab 2 shows a notice, passed the key DO_NOT_SHOW_MEHRFAHRTEN, after the tab has
			// been switched.
			activateTab(2);
			MessageDialogs.createMessageDialog(getActivity(), getString(R.string.title_Hinweis),
					getString(R.string.msg_Mehrfahrtenkarten), "DO_NOT_SHOW_MEHRFAHRTEN");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The update menu is offered only on tab 1; other tabs fall back to the base menu.
		if (activeTab == 1) {
			inflater.inflate(R.menu.main_menu_update, menu);
		} else {
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		
		View rootView = inflater.inflate(R.layout.frag_list_tabs, container, false);

		list = (ListView) rootView.findViewById(R.id.main_listview);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		// The hint header takes list position 0, which onItemLongClick subtracts and onItemClick
		// receives as a null item.
		if (KvpRegion.isKvp44() && ManifestConfig.getInstance(getContext()).isTicketsHintShown()) {
			View headerView = inflater.inflate(R.layout.tickets_hint_header_view, container, false);
			headerView.setTag(Integer.valueOf(11));
			list.addHeaderView(headerView, null, false);
		}

		// Inflated once here and attached or detached later by activateTab.
		footerView = LayoutInflater.from(getContext()).inflate(R.layout.footer_multiridetickets, null);

		tab1Button = (Button) rootView.findViewById(R.id.btn_tab_1);
		tab2Button = (Button) rootView.findViewById(R.id.btn_tab_2);
		
		// The cast needs getDistinctTickets to return a Vector at run time, otherwise it throws
		// ClassCastException.
		gekaufteABList = (Vector<Ticket2>) HandyTicketDatabase.getInstance(getActivity()).getDistinctTickets();
		
		// Without multi-ride tickets the tab bar stays hidden and its buttons get no listeners;
		// onResult can show it later.
		if (gekaufteABList.size() > 0) {
			tab1Button.setOnClickListener(this);
			tab2Button.setOnClickListener(this);
			activateTab(activeTab);
		} else {
			rootView.findViewById(R.id.ll_reiter).setVisibility(View.GONE);
		}
		
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// While busy the list holds the placeholder entries, so taps do nothing.
		if (!isBusy) {
			switch (activeTab) {
			case 1:
				Ticket2 clickedItem = (Ticket2) parent.getItemAtPosition(pos);
				if (clickedItem != null) {
					openTicketDetail(clickedItem);
				}
				break;
			// A tab-2 tap buys again directly without the popup, through the tariff switch and
			// onAction.
			case 2:
				selectedTicket = (Ticket2) parent.getItemAtPosition(pos);
				activateBuyAgain = true;
				new TariffSwitcher(getActivity(), this).switchToOrg(selectedTicket.getKvpId());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

		String reg_mob = AppPrefs.getPreferences().getString("REG_MOB", "");
		// On the placeholder list a long press acts as a reload request.
		if (isBusy) {
			if (isLoggedIn) {
				loadTickets(false);
			} else {
				ErrorDialogs.showFunctionNeedsLogin(getActivity());
			}
		} else {
			// Adapter positions count the hint header but soapData and gekaufteABList don't; with
			// the header, a long press at position 3 selects index 2.
			if (list.getHeaderViewsCount() > 0) {
				pos--;
			}
			switch (activeTab) {
			case 1:
				selectedTicket = soapData.get(pos);
				break;
			case 2:
				selectedTicket = gekaufteABList.get(pos);
				break;
			}
			
			// Returning false leaves the long press unconsumed, so unassigned tickets get no
			// popup.
			if (selectedTicket.isUnassigned()) {
				return false;
			}

			final List<PopupItem> items = buildPopupItems(reg_mob);
			// With no entries nothing is shown, yet the long press still counts as handled.
			if (items.size() != 0) {
				ListPopupDialogs.show(getActivity(),
										items,
										new PopupItemListener (){
											@Override
											public void onItemSelected(String key, String value) {
												handlePopupAction (value);
											}
										});
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);

		// Acts only if the base class did not handle the item and the user is logged in; on tab 2
		// the update item shows the multi-ride notice instead of syncing.
		if (!result && isLoggedIn && item.getItemId() == R.id.menu_item_UpdateList) {
			switch (activeTab) {
			case 1:
				loadTickets(true);
				result = true;
				break;
			case 2:
				MessageDialogs.createMessageDialog(getActivity(), getString(R.string.title_Hinweis),
						getString(R.string.msg_Mehrfahrtenkarten));
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		SystemListener l = getSystemListener();
		if (l != null) l.reset();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		SystemListener l = getSystemListener();
		if (l != null) l.handleResult(this);
		// The list is rebuilt from the database on every resume, not only after a sync.
		readDatabase();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Login state is cached here once per start; onResult, the long-press handler and the menu
		// use this field, while the delete action calls isLoggedIn() afresh.
		sessionId = CredentialStore.getStoredPin();
		isLoggedIn = isLoggedIn();
		// The first start after openTicketDetail skips the sync and sets doReloadOnStart again; a
		// start while offline syncs nothing.
		if (isLoggedIn && doReloadOnStart) {
			if (ConnectionCheck.isOnline(getContext())) {
				loadTickets(true);
			}
		} else {
			doReloadOnStart = true;
		}
	}

	@Override
	public void logBackPressed() {
		// Back clears the system listener and selects the home menu entry.
		SystemListener l = getSystemListener();
		if (l != null) l.reset();
		Navigator n = getNavigationListener();
		if (n != null) n.selectMenuItem (R.id.btn_Home);

	}

	/**
	 * Passes the ticket both directly and as the ticketID argument, and suppresses the sync on the
	 * next onStart.
	 */
	public final void openTicketDetail(Ticket2 clickedTicket) {
		TicketDetailFragment detail = new TicketDetailFragment();
		detail.setTicket (clickedTicket);
		Bundle extras = new Bundle();
		extras.putString("ticketID", clickedTicket.getTicketId());
		detail.setArguments(extras);
		doReloadOnStart = false;
		super.navigateTo (detail);
	}

	@Override
	public void onAction() {
		TicketArguments.Builder builder = new TicketArguments.Builder();
		String tariffId = selectedTicket.getFavorite();
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (!tariffId.equals("")) {
				try {
					ConnectorRouter.getSelection().parseFrom(tariffId);
					builder.setCurrTicket(ConnectorRouter.getSelection().serialize())
							.setValidFromDate(
									ConnectorRouter.getSelection().getDateMillis());
				} catch (NullPointerException e) {
					LogHelper.error("GekaufteTickets", "EXCEPTION CAUGHT!!!!!!");
					return;
				}
				NavigationCallback navigationCallback = (NavigationCallback) activity;
				navigationCallback.onNavigateBack();
				if (activateBuyAgain) {
					super.navigateTo(ParamSelector.createStep(TicketArguments.toBundle(builder.build()), null));
				} else {
					super.navigateTo (this);
				}
			} else {
				Toast.makeText(activity, getString(R.string.cannot_buy_again), Toast.LENGTH_SHORT).show();
			}
			setHeaderTitle(getString(R.string.menu_TicketGekaufte));
			ThemeStyler.loadColorScheme(activity);
			NavigationCallback navigationCallback = (NavigationCallback) activity;
			navigationCallback.navigateTo(R.id.btn_Regionen);
			navigationCallback.onNavigateBack();
			AuskunftManager.reset();
		}		
	}

	@Override
	public String getScreenName() {
		return "GekaufteTickets";
	}
}
