/*
 * Lists the plan documents stored in the local database for the active KVP, and fetches or opens
 * them. A file-list request is sent by onResume, by the update menu item, and by a long click on
 * the empty placeholder. An item click opens a downloaded file or requests its download, while a
 * long click always requests it again. The shared action field tells onResult what the pending
 * request was: 1 refreshes the list from the database, and 2 opens the file held in document.
 * isBusy marks that the list shows the no-entries placeholder rather than documents.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PlanListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DownloadCallback {
	public ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
	public ListView listview;
	public Document document = null;
	public int action = 1;

	public final void loadKvps() {

		values = new ArrayList<HashMap<String, Object>>();

		/*
		 * Aktiven KVP ermitteln
		 */
		final int kvpId = AppPrefs.getPreferences().getInt(
				"ACTIVE_KVP", -1);
		/*
		 * Pläne zum kvp aus lokaler Datenbank holen.
		 */
		List<Document> documents = HandyTicketDatabase.getInstance(
				getActivity()).getDocuments(kvpId);

		String title = "";
		for (Document document : documents) {
			Calendar datum = Calendar.getInstance();
			datum.setTime(document.getDate());
			String strDatum = DateUtil.formatDateTimeMinutes(datum);

			final int icon = R.drawable.ic_plan;
			final HashMap<String, Object> item2 = new HashMap<String, Object>();
			item2.put("icon", icon);
			title = document.getFileName();
			// A two-digit numeric prefix followed by an underscore is dropped, so
			// "03_Linien__ue_Netz" becomes "Linien__ue_Netz"; a non-numeric prefix such as "ab_"
			// fails parseInt and is kept.
			if (title.charAt(2) == '_') {
				try {

					Integer.parseInt(title.substring(0, 2), 10);
					title = title.substring(3);
				} catch (NumberFormatException e) {
					// no numeric prefix, keep the title as it is
				}
			}
			// The umlaut codes are replaced before single underscores, otherwise "__ue" would turn
			// into spaces first; continuing the example, "Linien__ue_Netz" becomes "Linienü_Netz"
			// and then "Linienü Netz".
			title = title.replaceAll("__ae", "ä").replaceAll("__oe", "ö")
					.replaceAll("__ue", "ü").replaceAll("__Ae", "Ä")
					.replaceAll("__Oe", "Ö").replaceAll("__Ue", "Ü")
					.replaceAll("__ss", "ß");
			title = title.replaceAll("_", " ").trim();
			item2.put("title", title);

			// "plan_obj" keeps the Document for the click handlers; "datum" is stored but not
			// bound by the adapters in refreshList.
			item2.put("datum", strDatum);
			item2.put("plan_obj", document);

			values.add(item2);

		}
	}

	public final String buildFileListRequestString() {
		/*
		 * Aktiven KVP ermitteln
		 */
		final int kvpId = AppPrefs.getPreferences().getInt(
				"ACTIVE_KVP", -1);

		// Setting action to 1 here makes onResult refresh the list when this request returns, so
		// every file-list request is built through this method.
		action = 1;
		return "<downloadFileList kvpId=\"" + kvpId + "\" fileType=\"*\"/>";
	}

	/**
	 * Startet das Aufrufen des Dokumentes im lokalen Verzeichnis - falls
	 * vorhanden
	 */
	public final void openPlanFile() {
		// Requires document to have been set by a click handler.
		String fileName = document.getLocalFileName();
		String mimeType = "";

		// The type is chosen by suffix alone, case-insensitively: "Plan.PDF" gives
		// application/pdf, a png file gives image/png, and any other name gives text/html.
		if (fileName.toLowerCase(loc).endsWith("pdf")) {
			mimeType = "application/pdf";
		} else {
			if (fileName.toLowerCase(loc).endsWith("png")) {
				mimeType = "image/png";
			} else {
				mimeType = "text/html";
			}
		}

		final Intent intentCheck = new Intent(Intent.ACTION_VIEW);
		intentCheck.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentCheck.setType(mimeType);
		final PackageManager packageManager = getActivity()
				.getPackageManager();

		// This only checks that some app handles the type, before the file and its content URI are
		// resolved.
		final List<ResolveInfo> list = packageManager.queryIntentActivities(
				intentCheck, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {

			// Ein Programm ist zu verfuegung

			try {
				final File file2download = FileUtils.getFile(getActivity(),
						fileName);

					// A missing local file only shows a message to the user.
					if (file2download.exists()) {
						// The authority must match a FileProvider declared for this package, and
						// the file must lie in one of its configured paths, or getUriForFile
						// throws.
						final Uri uri = FileProvider.getUriForFile(
								getActivity(),
								getActivity().getPackageName()
										+ ".htdfileprovider",
								file2download);

						LogHelper.info("LinienPlanList",
								"Uri: " + uri.toString());
						startViewer(mimeType, uri);
					} else {
						Toast.makeText(getActivity(),
								"Datei nicht gefunden. Lange drücken, um sie erneut zu laden.",
								Toast.LENGTH_LONG)
								.show();
					}

			} catch (Exception e) {
				// Failures from FileUtils or getUriForFile are only printed; the user sees no
				// message.
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getActivity(),
					getText(R.string.err_kein_pdf_viewer),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onResult(String processName) {
		// Handle the response from the download webserver
		String error = ProcessDataHandler.takeErrorText();
		// An empty error text means success, and the pending action decides the follow-up; any
		// action value other than 1 or 2 does nothing.
		if (error.length() == 0) {
			switch (action) {
			case 1:
				refreshList();
				break;
			case 2:
				// PDF öffnen
				openPlanFile();
				break;
			}
		} else {
			ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
					.setContext(getActivity())
					.setSubMessage(processName)
					.setTitle(error)
					.build());
			// After an error the list is still rebuilt from the local database, so documents
			// already stored stay visible.
			refreshList();
		}
	}

	public final void refreshList() {
		this.loadKvps();
		// With no documents, isBusy makes a click do nothing and makes a long click request the
		// file list; the item click listener is set only in the document branch.
		if (values.size() == 0) {
			/*
			 * es sind noch keine Dokumente vorhanden
			 */
			this.addNoEntriesPlaceholder();
			isBusy = true;
			SimpleAdapter adapter = new SimpleAdapter(this.getActivity(),
					menuEntries, R.layout.menu_row_text_only,
					new String[] { "title" }, new int[] { R.id.txt_title });
			listview.setAdapter(adapter);
		} else {
			SimpleAdapter adapter = new SimpleAdapter(this.getActivity(),
					values, R.layout.doc_listitem, new String[] { "title",
							"icon" }, new int[] { R.id.text1, R.id.imageView1 });

			isBusy = false;
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);
		}
		listview.setOnItemLongClickListener(this);
		setHeaderTitle(getString(R.string.menu_Linienplaene));
	}

	public final void startViewer(String type, Uri uri) {
		final Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(uri, type);
		// The read grant lets the viewer open the content URI served by the FileProvider.
		target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The intent is resolved again, now with data and type; if no app matches, nothing happens
		// and no message appears.
		if (target.resolveActivity(getActivity().getPackageManager()) != null) {
			getActivity().startActivity(target);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Load one menu for the action
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_list, container, false);

		listview = (ListView) view.findViewById(R.id.main_listview);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (isBusy) {
			// abhandeln der keine Dokumente vorhanden Zeile
		} else {

			document = (Document) values.get(position).get(
					"plan_obj");

			// An already downloaded file opens at once; otherwise a download is requested, and
			// action 2 makes onResult open the file when it arrives.
			if (document.isDownloaded() == true) { // Downloaded?

				openPlanFile();

			} else {

				// For example, kvpId 5, fileName a.pdf and fileType pdf give <downloadFile
				// kvpId="5" fileName="a.pdf" fileType="pdf" />.
				String tmpContentText = "<downloadFile kvpId=\""
						+ document.getKvpId() + "\"";
				tmpContentText += " fileName=\"" + document.getFileName()
						+ "\"";
				tmpContentText += " fileType=\""
						+ document.getFileType() + "\" />";

				action = 2;
				RequestLauncher
						.launch(new NetworkRequest.NetworkRequestBuilder()
								.setSession(this)
								.setProcessName("generic.DownloadProzess")
								.setPayload(tmpContentText)
								.build());
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (isBusy) {
			// abhandeln der keine Dokumente vorhanden Zeile
			RequestLauncher
					.launch(new NetworkRequest.NetworkRequestBuilder()
							.setSession(this)
							.setProcessName("generic.DownloadProzess")
							.setPayload(buildFileListRequestString())
							.build());
		} else {

			document = (Document) values.get(position).get(
					"plan_obj");

			// A long click downloads the file again even if it is already stored.
			String tmpContentText = "<downloadFile kvpId=\""
					+ document.getKvpId() + "\"";
			tmpContentText += " fileName=\"" + document.getFileName()
					+ "\"";
			tmpContentText += " fileType=\"" + document.getFileType()
					+ "\" />";

			action = 2;
			RequestLauncher
					.launch(new NetworkRequest.NetworkRequestBuilder()
							.setSession(this)
							.setProcessName("generic.DownloadProzess")
							.setPayload(tmpContentText)
							.build());
		}

		// Returning true consumes the long click, so onItemClick does not also fire.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		// The update item is handled only if the superclass did not already handle the selection.
		if (!result && (item.getItemId() == R.id.menu_item_UpdateList)) {
			result = true;

			RequestLauncher
					.launch(new NetworkRequest.NetworkRequestBuilder()
							.setSession(this)
							.setProcessName("generic.DownloadProzess")
							.setPayload(buildFileListRequestString())
							.build());
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The file list is requested on every resume, and its result refreshes the displayed list.
		RequestLauncher
				.launch(new NetworkRequest.NetworkRequestBuilder()
						.setSession(this)
						.setProcessName("generic.DownloadProzess")
						.setPayload(buildFileListRequestString())
						.build());
	}

	@Override
	public String getScreenName() {
		return "LinienPlanList";
	}
}
