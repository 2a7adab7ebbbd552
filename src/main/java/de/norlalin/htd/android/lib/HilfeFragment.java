/*
 * Shows the help menu as a text list and opens the chosen entry's help page in a WebFragment.
 * setup builds five rows, each with an icon and a localized title. onResume rebuilds those rows
 * and attaches a fresh adapter. A click looks up the help URL using the row's title text.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HilfeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public ArrayList<HashMap<String, Object>> valuesMenuHilfe = new ArrayList<HashMap<String, Object>>();
	public ListView listview = null;

	public final void setup() {
		valuesMenuHilfe = new ArrayList<HashMap<String, Object>>();
		// Each inner array is a pair: a drawable id at index 0 and a string id at index 1.
		int[] arr[] = new int[5][];
		arr[0] = new int[] { R.drawable.ic_hilfe, R.string.menu_FAQ };
		arr[1] = new int[] { R.drawable.ic_phone, R.string.menu_Kontakt };
		arr[2] = new int[] { R.drawable.ic_paragraph, R.string.menu_AGB };
		arr[3] = new int[] { R.drawable.ic_doc, R.string.menu_DS };
		arr[4] = new int[] { R.drawable.ic_doc, R.string.menu_Impressum };

		for (int i = 0; i < arr.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("icon", arr[i][0]);
			// The title is stored as resolved, localized text because onItemClick passes it to
			// getHelpLinkForMenu as the lookup key.
			item.put("title", getText(arr[i][1]).toString());

			valuesMenuHilfe.add(item);
		}
	}

	/**
	 * This method is called at the very beginning of the lifecycle - set the
	 * title here.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setHeaderTitle(getString(R.string.menu_Hilfe));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LogHelper.info("Hilfe", "onCreateView - used to read data from DB");

		View view = inflater.inflate(R.layout.frag_list, container, false);
		// listview is assigned here and used in onResume, which the fragment lifecycle runs after
		// this method.
		listview = (ListView) view.findViewById(R.id.main_listview);
		listview.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position matches an index in valuesMenuHilfe because the adapter set in onResume is
		// built from that same list.
		final HashMap<String, Object> helpMap = valuesMenuHilfe.get(position);
		final String menuText = (String) helpMap.get("title");
		final String url = ServerUrls.HelpUrls
				.getHelpLinkForMenu(menuText);
		LogHelper.info("Hilfe", "Öffne URL " + url);
		WebFragment webFragment = new WebFragment();
		webFragment.setTitle(menuText);
		webFragment.setUrl(url);
		openFragment(webFragment, false);
	}

	@Override
	public String getScreenName() {
		return "Hilfe";
	}

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.info("Hilfe", "onResume()");
		// Each resume replaces the list, so the adapter below always sees the five freshly built
		// rows.
		setup();

		// Only the "title" key is bound; the stored icon ids are not shown by this row layout.
		SimpleAdapter adapter = new SimpleAdapter(this.getActivity(),
				valuesMenuHilfe, R.layout.menu_row_text_only,
				new String[] { "title" }, new int[] { R.id.txt_title });

		listview.setAdapter(adapter);
	}
}
