/*
 * Screen that lists the messages stored in the local database, opens a message in a dialog on tap
 * and offers delete or refresh on long press. refreshList rebuilds listItems through loadMessages
 * and swaps the list adapter. When there are no messages it shows a placeholder row and sets
 * isBusy, which changes what taps and long presses do. fetchNews sends a silent network request
 * whose answer returns through onResult, which either shows an error or refreshes the list.
 * selectedMessage is shared by the click handlers and handleAction, and each of them clears it
 * after use.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopupDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.NotificationHandler;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AppInitializer extends de.norlalin.htd.android.lib.BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DownloadCallback {
	public ListView listView;
	/**
	 * One map per message with the keys icon, title, datum, msg, short and msg_obj; loadMessages
	 * replaces the whole list rather than clearing it.
	 */
	public ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	public Message selectedMessage = null;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_list, container, false);
		
		//Aktive Views
		listView = (ListView) view.findViewById(R.id.main_listview);
		// refreshList registers this listener again only when there are messages.
		listView.setOnItemClickListener(this);

		return view;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// isBusy is true only while the placeholder is shown, so a tap on that row is ignored;
		// otherwise position indexes listItems in the same order as the adapter.
		if (!isBusy) {
			HashMap<String, Object> map = listItems.get(position);
			selectedMessage = (Message) map.get("msg_obj");

			InfoDialogs.createTitledInfoDialog(getActivity(), (String) map.get("title"), (String) map.get("msg"), new DefaultDialogListener() {
				@Override
				public void onDismiss() {
					// Runs once the dialog closes: the message is marked read and the list is
					// rebuilt from the database.
					selectedMessage.setRead(true);
					selectedMessage = null;

					refreshList();
				}
			});
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press on the placeholder requests news when logged in instead of opening the
		// context menu.
		if (isBusy) {
			if (isLoggedIn()) {
				this.fetchNews();
			} else {
				ErrorDialogs.showFunctionNeedsLogin(getActivity());
			}
		} else {
			HashMap<String, Object> map = listItems.get(position);
			this.selectedMessage = (Message) map.get("msg_obj");

			ListPopupDialogs.show(getActivity(), createContextMenuItems(), new PopupItemListener() {
				@Override
				public void onItemSelected(String title, String actionName) {
					handleAction(actionName);
				}
			});
		}
		
		return true;
	}
	
	/**
	 * handleAction matches the chosen entry by these same title strings, so their text decides
	 * which action runs.
	 */
	public final List<PopupItem> createContextMenuItems() {
		List<PopupItem> items = new ArrayList<PopupItem>();
		
		items.add(new PopupItem(getString(R.string.polish_command_delete)));
		items.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
		
		return items;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the item first; only an unhandled update item starts a fetch.
		boolean found = super.onOptionsItemSelected(item);
		
		if (!found && item.getItemId() == R.id.menu_item_UpdateList) {
			found = true;
			this.fetchNews();
		}
		
		return found;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshList();
		// Any pending message notification is dropped once the list is visible.
		NotificationHandler.getInstance(getActivity().getApplicationContext()).cancelMessageNotification();
	}
	
	public final void loadMessages() {
		listItems = new ArrayList<HashMap<String, Object>>();
		
		for (Message msg : HandyTicketDatabase.getInstance(getActivity()).getAllMessages()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(msg.getDate());

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", msg.getIconRes());
			map.put("title", msg.getTitle());
			map.put("datum", DateUtil.formatDateTimeMinutes(cal));
			map.put("msg", msg.getText());
			
			// Preview text is cut after 50 characters
			if (msg.getText().length() > 50) {
				map.put("short", msg.getText().substring(0, 50) + " ... ");
			} else {
				map.put("short", msg.getText());
			}
			map.put("msg_obj", msg);

			listItems.add(map);
		}

	}

	public final void refreshList() {
			
		SimpleAdapter simpleAdpt;
		
		loadMessages();
		// With no messages the adapter shows menuEntries, which addNoEntriesPlaceholder fills, and
		// isBusy marks that state for the click handlers.
		if (listItems.size() == 0) {
			addNoEntriesPlaceholder();
			isBusy = true;
			simpleAdpt = new SimpleAdapter(getActivity(), menuEntries,
					R.layout.menu_row_text_only, new String[] { "title" },
					new int[] { R.id.txt_title });
			listView.setAdapter(simpleAdpt);
			
		} else {
			// Keys map to views by position: title to text1, icon to imageView1, datum to text1a
			// and short to text2.
			simpleAdpt = new SimpleAdapter(getActivity(), listItems,
					R.layout.mitteilung_listitem, new String[] { "title", "icon",
							"datum", "short" }, new int[] { R.id.text1,
							R.id.imageView1, R.id.text1a, R.id.text2 });
			isBusy = false;
			listView.setAdapter(simpleAdpt);
			listView.setOnItemClickListener(this);
		}
		
		// The long-click listener is set in both cases, so a long press works on the placeholder
		// as well.
		listView.setOnItemLongClickListener(this);
		
		setHeaderTitle(getString(R.string.menu_Informationen));
		
	}

	@Override
	public void onResult(String s) {
		// A non-empty error text means the request failed; that text becomes the dialog title and
		// s the sub-message.
		String title = ProcessDataHandler.takeErrorText();
		
		if (title.length() != 0) {
			ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder().setContext(this.getActivity()).setSubMessage(s)
			.setTitle(title).build());
		} else {
			this.refreshList();
		}
	}
	
	public final void fetchNews() {
		final SharedPreferences prefs = AppPrefs.getPreferences();
		// The default is empty, and the request is only sent when StringUtils.isValid accepts the
		// stored id.
		final String regId = prefs.getString("REG_MOB", "");
		
		if (StringUtils.isValid(regId)) {
			// Because the session is this screen, the answer comes back through onResult; the
			// request carries the id as payload and the stored pin as client id, without
			// authentication.
			RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder().setSession(this).setProcessName("web.ManageNewsProcess")
					.setPayload(regId).setMethod("alias").setClientId(CredentialStore.getStoredPin())
					.disableAuthentication().makeSilent().build());
		}		
	}
	
	public final void handleAction(String actionName) {
		
		// Any other action name does nothing, but selectedMessage is still cleared below.
		if(getString(R.string.polish_command_delete).equals(actionName)) {
			HandyTicketDatabase.getInstance(getActivity()).deleteMessage(selectedMessage);
			refreshList();
		} else if(getString(R.string.menu_Aktualisieren).equals(actionName)) {
			this.fetchNews();
		}
		
		selectedMessage = null;
	}

	@Override
	public String getScreenName() {
		return "Mitteilungen";
	}
	
}
