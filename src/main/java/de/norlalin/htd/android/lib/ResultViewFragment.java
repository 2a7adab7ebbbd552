/*
 * Holds a ViewFlipper found when the activity is created and switches it to its first, second or
 * third child. Calling the show methods before onActivityCreated has assigned resultViewSwitcher
 * leaves them acting on a null field.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.widget.ViewFlipper;

public class ResultViewFragment extends BaseFragment {

    public ViewFlipper resultViewSwitcher;
    @Override
    public String getScreenName() {
        return null;
    }

    public void showPanelTwo() {
        resultViewSwitcher.setDisplayedChild(2);
    }
    public void showPanelZero() {
        resultViewSwitcher.setDisplayedChild(0);
    }
    public void showPanelOne() {
        resultViewSwitcher.setDisplayedChild(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resultViewSwitcher  = (ViewFlipper) findViewOf(R.id.result_view_switcher);
    }
}
