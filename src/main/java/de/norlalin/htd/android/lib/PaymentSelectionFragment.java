/*
 * Shows a two-row list of payment options and reacts to taps: the first row only shows a toast,
 * while the second asks the navigator to select the 3-D credit card entry.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.navigation.Navigator;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentSelectionFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		

		// Each map is one row, and its "icon" and "title" keys must match the from-array below; a
		// new option needs a map here and a case in onItemClick.
		ArrayList<HashMap<String, ?>> data = new ArrayList<HashMap<String, ?>>();
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp.put("icon", R.drawable.ic_eintrag);
		temp.put("title", getResources().getString(R.string.pay_mobile));
		data.add(temp);

		temp = new HashMap<String, Object>();
		temp.put("icon", R.drawable.ic_eintrag);
		temp.put("title", getResources().getString(R.string.pay_credicard_3d));
		data.add(temp);

		ListView listView = (ListView)rootView.findViewById(R.id.main_listview);
		// SimpleAdapter puts "title" into txt_title and the drawable id under "icon" into
		// img_user.
		listView.setAdapter(new SimpleAdapter(getActivity(), data,
				R.layout.menu_row, new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user }));
		listView.setOnItemClickListener(this);
		
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int index, long id) {
		// index is the row position, so the cases follow the order the maps were added; rows
		// without a case do nothing.
		switch (index) {
		case 0:
			Toast.makeText(getActivity(),"not yet implemented",Toast.LENGTH_LONG).show();
			break;
		case 1:
			Navigator navigator = getNavigationListener();
			// Without a navigator, the tap does nothing.
			if (navigator!=null) {
				navigator.selectMenuItem(R.string.pay_credicard_3d);
			}
			break;
		}

	}
	@Override
	public String getScreenName() {
		return "DirektKaufAuswahl";
	}
}
