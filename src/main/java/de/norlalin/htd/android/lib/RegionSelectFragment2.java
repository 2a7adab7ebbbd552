/*
 * Lists the regions of one organisation group passed in the fragment arguments and makes the
 * chosen one active. onStart fills entries from the group, and onResume binds the list and creates
 * a TariffUpdateManager that reports back through onUpdate. A tap selects a region. A long press
 * shows a popup whose chosen text reaches handleCommand through runCommand, with selectedEntry
 * shared between the two. onResult handles a downloaded organisation list.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsUtils;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopupDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel.ErrorDialogBuilder;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.update.TariffUpdateManager;
import de.norlalin.htd.android.lib.update.TariffUpdateManager.UpdateTrigger;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.OrgListGroup;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of organisations/Services.
 */
public class RegionSelectFragment2 extends BaseFragment implements DownloadCallback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UpdateListener {

	public ListView listView = null;
	/**
	 * Holds OrgListEntry objects from the group or from a downloaded list. It is typed as Object,
	 * so onItemLongClick checks the type before casting, while onItemClick casts directly.
	 */
	public ArrayList<Object> entries = new ArrayList<Object>();
	/**
	 * Set by a long press and read by handleCommand, which clears it after any command.
	 */
	public OrgListEntry<?> selectedEntry = null;
	public String orgKey = "";

	/**
	 * Created in onResume. selectRegion and handleCommand use it, so they rely on onResume having
	 * run first.
	 */
	public TariffUpdateManager updateManager = null;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout container.
		View view = inflater.inflate(R.layout.frag_list_filter, container, false);

		listView = (ListView) view.findViewById(R.id.main_listview);

		return view;
	}

	@Override
	public String getScreenName() {
		return "RegionswahlSub";
	}

	/**
	 * Binds the entries to the list view.
	 */
	public final void finalizeList() {
		LogHelper.info("RegionswahlSub", "finalizeList");

		// Rebuilt from entries every time, so changes to entries appear only after this call.
		RegionAdapter f = new RegionAdapter(getActivity(), entries, R.layout.menu_row);

		listView.setAdapter(f);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectRegion((OrgListEntry<?>) entries.get(position));
	}

	public final void selectRegion(final OrgListEntry<?> orgListEntry) {
		// The selected id becomes the global region id, and the download branch below requests
		// data for exactly this id.
		VerbundHolder.setVerbundId(Integer.valueOf(orgListEntry.getOrgId()));

		// notify update manager to update current shown data.
		updateManager.setTrigger(UpdateTrigger.REGION_CHANGED);

		// clear cached data from LogPayManager
		LogPayManager.getInstance().clearCache();
		// preform organisation check to re-initialize cache
		LogPayManager.getInstance().loadOrganisationFeatures(getContext());

		final FragmentActivity activity = getActivity();
		if (activity != null) {
			// With offline data the region is activated at once. The tariff manager is replaced
			// and parses the stored config, the active KVP is saved, and a tariff version check
			// follows. Otherwise only a download is started.
			if (orgListEntry.isDataOfflineAvailable()) {
				ConnectorRouter.setTariffManager(AppConfig.getInstance(activity));
				ConnectorRouter.getTariffManager(activity).parseConfig(orgListEntry.getData());
				AppPrefs.setActiveKvp(activity, orgListEntry.getOrgId());

				finalizeList();

				ThemeStyler.loadColorScheme(activity);

				((HeaderCallback) activity).onMenuClicked();
				setHeaderTitle(orgKey);

				navigateToRoute("RegionswahlSub");

				updateManager.requestTariffVersion();
			} else {
				// start download
				updateManager.startDownload(VerbundHolder.getVerbundId());
			}

			// Runs on both branches, so a region whose data is still downloading also gets the
			// colour scheme loaded.
			ThemeStyler.loadColorScheme(activity);

			NavigationCallback navigation = (NavigationCallback) activity;
			// leave region selection and go to buy ticket
			navigation.onNavigateBack();
			// Whichever branch ran, the user leaves region selection and lands on the ticket
			// purchase screen.
			navigation.navigateTo(R.id.btn_Kaufen);

			AuskunftManager.reset();
			// analytics
			AnalyticsEvents.logSelectContent("region", AnalyticsUtils.formatMessage(orgListEntry.getName(), orgListEntry.getOrgId()));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows that are not entries are ignored, but the long press is still reported as consumed
		// by returning true.
		Object selectedObj = entries.get(position);

		if (selectedObj instanceof OrgListEntry) {
			selectedEntry = (OrgListEntry<?>) selectedObj;
			final List<PopupItem> popups = buildPopupItems(selectedEntry);

			ListPopupDialogs.show(getActivity(), popups, new PopupItemListener() {
				@Override
				public void onItemSelected(String text, String value) {
					RegionSelectFragment2.runCommand(RegionSelectFragment2.this, value);
				}
			});
		}

		return true;
	}

	/**
	 * Picks commands by state. Offline data for the current region gives update and refresh-list.
	 * Offline data for another region adds select and delete. No offline data gives select and
	 * refresh-list. Example: an entry with orgId 5 and offline data while region 7 is active gets
	 * four items.
	 */
	public final List<PopupItem> buildPopupItems(OrgListEntry<?> selectedEntry) {
		final List<PopupItem> popups = new ArrayList<>();

		if (selectedEntry.isDataOfflineAvailable()) {
			if (selectedEntry.getOrgId() == VerbundHolder.getVerbundId()) {
				popups.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
				popups.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
			} else {
				popups.add(new PopupItem(getString(R.string.polish_command_select)));
				popups.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
				popups.add(new PopupItem(getString(R.string.polish_command_delete)));
				popups.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
			}
		} else {
			popups.add(new PopupItem(getString(R.string.polish_command_select)));
			popups.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
		}
		return popups;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = super.onOptionsItemSelected(item);

		// The superclass gets the first chance; only an unhandled update-list item opens a fresh
		// region selection.
		if (!processed && item.getItemId() == R.id.menu_item_UpdateList) {
			// navigate to region selection and update it
			navigateTo(new RegionSelectFragment());

			processed = true;
		}

		return processed;
	}

	@Override
	public void onResume() {
		super.onResume();

		setHeaderTitle(orgKey);

		finalizeList();

		// A new manager is made on each resume, and this fragment registers as its listener for
		// onUpdate.
		updateManager = new TariffUpdateManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null,
				true, false);
		updateManager.addListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onStart() {
		super.onStart();

		// hide location service
		final View locateTable = findViewOf(R.id.locate_tablelayout);
		locateTable.setVisibility(View.GONE);

		// Requires arguments holding an OrgListGroup under this key.
		OrgListGroup group = (OrgListGroup) getArguments().getSerializable("keyOrgListEntryContainer");

		orgKey = group.getName();

		// Cleared first so that restarting the fragment does not duplicate rows.
		entries.clear();
		entries.addAll(group.getEntries());
	}

	@Override
	public void onResult(String process) {
		LogHelper.info("RegionswahlSub", "onDataAvailable(" + process + ")");

		// This local list shadows the field, which is reached through this.entries below.
		List<OrgListEntry> entries;
		final String errorMessage = ProcessDataHandler.takeErrorText();

		final FragmentActivity activity = getActivity();
		if (activity != null) {
			if (errorMessage.length() == 0) {
				// Only the organisation list process replaces the shown entries; any other process
				// just navigates back. With zero entries, the list is still emptied after the
				// error dialog.
				if (process.compareTo("generic.ListOrganisationProzess") == 0) {
					entries = ProcessDataHandler.getOrganisationList();

					if (entries.size() == 0) {
						ErrorDialogs.showError(
								new ErrorDialogBuilder().setContext(getActivity()).setSubMessage("generic.DownloadProzess")
										.setTitle(errorMessage).setMessage(getString(R.string.err_keine_region)).build());
					} else if (entries.size() == 1) {
						// if list contains only one entry use this without user interaction
						HandyTicketDatabase.getInstance(activity).saveTarifEntries(entries);
						// After this selection the method continues: it replaces the entries,
						// rebinds the list and then navigates to the regions item.
						selectRegion(entries.get(0));
					} else {// store global project data
						HandyTicketDatabase.getInstance(activity).saveTarifEntries(entries);
					}

					this.entries.clear();
					this.entries.addAll(entries);
				} else {// get back to options menu
					((NavigationCallback) activity).onNavigateBack();
				}

				finalizeList();
			} else {
				// Es ist ein Fehler aufgetreten!
				ErrorDialogs.showError(
						new ErrorDialogBuilder().setContext(getActivity()).setSubMessage("generic.DownloadProzess")
								.setTitle(errorMessage).setMessage(getString(R.string.msg_Timeout)).build());
			}

			// Runs after success and after an error, so the header and the regions navigation item
			// are set in every case where the fragment is attached.
			setHeaderTitle(orgKey);

			NavigationCallback navigation = (NavigationCallback) activity;
			navigation.navigateTo(R.id.btn_Regionen);
		}
	}

	public static void runCommand(RegionSelectFragment2 caller, String command) {
		// Lets the anonymous popup listener pass the selected value back to this fragment
		// instance.
		caller.handleCommand(command);
	}

	public final void handleCommand(String command) {
		// Commands are matched by their localized label, the same strings that buildPopupItems put
		// into the popup.
		if (getString(R.string.polish_command_delete).equals(command)) {
			HandyTicketDatabase.getInstance(getActivity()).deleteTarif(selectedEntry.getOrgId(), false);

			// update current screen
			finalizeList();

			// create new instance of the region selection
			navigateTo(new RegionSelectFragment());
		} else if (getString(R.string.polish_command_select).equals(command)) {
			selectRegion(selectedEntry);
		} else if (getString(R.string.menu_Aktualisieren).equals(command)) {
			// Unlike selection, an update only sets the region id and the trigger and starts a
			// download; the list and the screen stay as they are.
			VerbundHolder.setVerbundId(Integer.valueOf(selectedEntry.getOrgId()));

			updateManager.setTrigger(UpdateTrigger.REGION_CHANGED);

			updateManager.startDownload(selectedEntry.getOrgId());
		} else if (getString(R.string.regliste_aktualisieren).equals(command)) {
			// load region selection and update list
			navigateTo(new RegionSelectFragment());
		}

		// Cleared after every command, including an unmatched one, so a later popup must set it
		// again.
		selectedEntry = null;
	}

	@Override
	public void onUpdate(UpdateTrigger trigger) {
		// Takes the pending error text; an empty text means the tariff update succeeded.
		final String errorMessage = ProcessDataHandler.takeErrorText();

		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Fehlertest
			if (errorMessage.length() == 0) {

				((HeaderCallback) activity).onMenuClicked();

				// trigger info to parent view
				final Navigator navigator = getNavigationListener();
				// Without a navigator, only the header menu callback runs.
				if (navigator != null) {
					navigator.selectMenuItem(R.id.btn_Home);

				}
			} else {
				// Es ist ein Fehler aufgetreten!
				ErrorDialogs.showError(
						new ErrorDialogBuilder().setContext(getActivity()).setSubMessage("generic.DownloadProzess")
								.setTitle(errorMessage).setMessage(getString(R.string.msg_Timeout)).build());
			}
		}
	}

}
