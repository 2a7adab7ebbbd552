/*
 * Shows a service menu whose rows are built from pairs of icon and title resources, and opens the
 * night timetable page when its row is tapped. Rows are rebuilt and rebound in onResume, while the
 * click listener is set once in onCreateView.
 */
package de.norlalin.htd.android.lib;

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

public class ServiceOverviewFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	public ListView listView = null;

	/**
	 * sets list items
	 */
	public final void loadItems() {
		items = new ArrayList<>();

		// Flat pairs of a drawable id and a string id. The loop steps by two, so the array must
		// have an even length; three rows result.
		final int[] img = {
				R.drawable.icm_doc, R.string.menu_service_nachtfahrplan,
				R.drawable.icm_servicepoint, R.string.menu_service_kundencenter,
				R.drawable.icm_servicepoint, R.string.menu_service_vertriebsstellen,
		};

		for (int i = 0; i < img.length; i = i + 2) {

			final HashMap<String, Object> map = new HashMap<>();
			map.put("icon", img[i]);
			// Titles are resolved here as plain strings, which onItemClick compares against.
			map.put("title", getText(img[i + 1]).toString());
			items.add(map);
		}
	}

	@Override
	public String getScreenName() {
		return "ServiceOverviewFragment";
	}

	/**
	 * navigates to the night timetable web page
	 */
	public final void openTimetable() {
		final WebFragment w = new WebFragment();
		w.setTitle(getString(R.string.menu_service_nachtfahrplan));
		// The title and URL are set before navigation, so the fragment has them when it is shown.
		w.setUrl(ServerUrls.SocialLinks.getNachtverkehrUrl());

		navigateTo(w);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		final String name = (String) items.get(position).get("title");

		// Matching is by localized title, ignoring case; the other two rows have no action.
		if (name.equalsIgnoreCase(getText(R.string.menu_service_nachtfahrplan).toString())) {
			openTimetable();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LogHelper.info("ServiceOverviewFragment", "onCreateView");

		// Inflate the layout container.
		final View view = inflater.inflate(R.layout.frag_list, container, false);
		listView = (ListView) view.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.info("ServiceOverviewFragment", "onResume()");
		// Items are rebuilt on each resume, and the new adapter replaces the previous one.
		loadItems();

		final SimpleAdapter f = new SimpleAdapter(getActivity(), items, R.layout.menu_row, new String[] {
				"title", "icon"
		}, new int[] {
				R.id.txt_title, R.id.img_user
		});

		listView.setAdapter(f);

		setHeaderTitle(getString(R.string.menu_service_title));
	}
}
