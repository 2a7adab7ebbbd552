/*
 * Destination screen of the point search: PointSearchFragment supplies the screen, and this
 * subclass supplies a result fragment built by AuskunftManager with code 10 and this fragment's
 * arguments, plus a resolver created with code 2. Each time the view is created, the superclass
 * builds it first and removeCurrentPoint() then runs before it is returned.
 */
package de.norlalin.htd.android.lib.vba;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.PointSearchFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;

public class VbaZielFragment extends PointSearchFragment {



	@Override
	public Fragment createResultFragment() {
		return AuskunftManager.createFragmentWithArgs(10, getArguments());

	}
	@Override
	public LocationResolution createResolver() {
		// Resolution is titled with the destination label and gets a copy of the destination point.
		return LocationResolution.resolveAt(
				getString(R.string.title_Ziel), 2,
				AuskunftManager.getZielPointCopy());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);


		// Runs after super.onCreateView, so the superclass's view already exists when the current
		// point is removed.
		removeCurrentPoint();

		return rootView;

	}


	@Override
	public String getScreenName() {
		return "VBAZiel";
	}

}
