/*
 * Lets the user pick the start stop for the departure monitor, either through the inherited point
 * search or with a location button that uses the device position. Once a start point is stored in
 * AuskunftManager, the fragment finishes with its result, and createResultFragment supplies
 * HsmParamsFragment, with the same arguments, as the next screen.
 */
package de.norlalin.htd.android.lib.hsm;

import android.location.Location;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.PointSearchFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;

public class HsmInputFragment extends PointSearchFragment {

	@Override
	public Fragment createResultFragment() {
		Fragment hsmp = new HsmParamsFragment();
		hsmp.setArguments(getArguments());
		return hsmp;
	}

	@Override
	public LocationResolution createResolver() {
		return LocationResolution.resolveFirst(getContext(), getString(R.string.menu_HSM));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLocalize) {
			FragmentActivity activity = getActivity();

			if (activity != null){
				((LocationRequester) activity).requestLocation(new LocationFetcher.OnLocationReceived() {
					@Override
					public void onLocationReceived(Location location) {
						if (location == null) {
							ErrorDialogs.showNoGps(getActivity());
						} else {

							AuskunftManager.setStartPoint(new Point(location, AuskunftManager.getPv()));

							refresh(HsmInputFragment.this);
						}
					}
				});
			}
		} else {
			super.onClick(v);
		}
	}

	public static void refresh(HsmInputFragment fragment) {
		fragment.finishWithResult();
	}

	@Override
	public String getScreenName() {
		return "HSMInput";
	}
}
