/*
 * Handles clicks on navigation menu rows by turning each row's integer action into a screen
 * change. The clicked row's map comes from the same list the adapter shows, and its "action" value
 * picks the case. Most actions go through navigateTo, which asks the Navigator to open an id with
 * a cleared back stack. A few cases open fragments directly or switch the tariff organisation
 * first. After any action the drawer is closed, but only if both a drawer and its list view were
 * supplied.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerMenuListener implements AdapterView.OnItemClickListener {

    public static final String TAG = DrawerMenuListener.class.getName();

    public Navigator activity;
    public DrawerLayout drawerLayout;
    public ListView listView;
    public ArrayList<HashMap<String, Object>> items;

    /**
     * drawerLayout and listView may both be null, as MainMenuFragment passes them; the
     * drawer-closing step is then skipped.
     */
    public DrawerMenuListener(Navigator activity, ArrayList<HashMap<String, Object>> items, DrawerLayout drawerLayout, ListView listView) {
	this.activity = activity;
	this.drawerLayout = drawerLayout;
	this.listView = listView;
	this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	// position indexes items, so this must be the same list, in the same order, that the list's
	// adapter displays; the "action" value must be a non-null Integer or unboxing throws
	// NullPointerException.
	final HashMap<String, Object> selectedMenuItem = items.get(position);
	final String menuText = (String) selectedMenuItem.get("title");
	final int menuAction = (Integer) selectedMenuItem.get("action");
	AnalyticsManager.getInstance().clear();

	/*
	 * Menüauswahl überprüfen und auf Knopf auf der Oberfläche (Menü)
	 * schicken
	 */
	switch (menuAction) {
	case 0: {
	    navigateTo(R.id.btn_Home);
	    break;
	}
	case 1: {
	    navigateTo(R.id.btn_TicketKauf);
	    break;
	}
	case 2: {
	    navigateTo(R.id.btn_Favoriten);
	    break;
	}
	case 3: {
	    navigateTo(R.id.btn_GekaufteTickets);
	    break;
	}
	case 4: {
	    navigateTo(R.id.btn_Indiv);
	    break;
	}
	case 5: {
	    navigateTo(R.id.btn_Auskunft);
	    break;
	}
	case 6: {
	    navigateTo(R.id.btn_Regionen);
	    break;
	}
	case 7: {
	    navigateTo(R.id.btn_Konto);
	    break;
	}
	case 8: {
	    navigateTo(R.id.btn_Mitteilungen);
	    break;
	}
	case 9: {
	    navigateTo(R.id.btn_Hilfe);
	    break;
	}
	case 10: {
	    navigateTo(R.id.btn_ExtRegionen);
	    break;
	}
	case 11: {
	    // Unlike navigateTo, this opens the plan list directly with the Auskunft target and does
	    // not clear the back stack.
	    activity.switchFragment(new PlanListFragment(),
		    new Switch2FragmentsArguments.Builder().setTarget(R.id.btn_Auskunft).build());
	    break;
	}
	case 12: {
	    navigateTo(R.string.menu_Facebook);
	    break;
	}
	case 13: {
	    navigateTo(R.string.menu_Twitter);
	    break;
	}
	case 14: {
	    navigateTo(R.id.btn_Mehr);
	    break;
	}
	case 15: {
	    navigateTo(R.id.btn_Finish);
	    break;
	}
	// 16 => empty
	case 17: {
	    activity.showFragment(new ServiceOverviewFragment());
	    break;
	}
	case 18: {
	    activity.switchFragment(new ChangeServerFragment(),
		    new Switch2FragmentsArguments.Builder().setTarget(R.string.menu_server_change).build());
	    break;
	}
	case 19: {
	    navigateTo(R.string.lbl_abo);
	    break;
	}
	case 20: {
	    navigateTo(R.string.lbl_coupons);
	    break;
	}
	case 21: {
	    // Requires the Navigator to be an HTDActivity; any other implementation throws
	    // ClassCastException here.
	    final HTDActivity htdActivity = (HTDActivity) activity;
	    final Dialog dialog = ProgressDialogs.createWorkingDialog(htdActivity);
	    // Once the switch reports back, the callback navigates home and then dismisses the working
	    // dialog.
	    TariffSwitcher switcher = new TariffSwitcher(htdActivity, new ActionCallback() {
		@Override
		public void onAction() {
		    navigateTo(R.id.btn_Home);
		    dialog.dismiss();
		}
	    });
	    // Toggles between two organisation ids: a current id of 38 switches to 6503, and any other
	    // id switches to 38.
	    switcher.switchToOrg(VerbundHolder.getVerbundId() == 38 ? 6503 : 38);
	    break;
	}
	case 22: {
	    navigateTo(660);
	    break;
	}
	case 23: {
	    navigateTo(882);
	    break;
	}
	// An action with no case, including 16, only logs the title and number; the drawer is still
	// closed below.
	default: {
	    LogHelper.error(TAG, "undefined action (" + menuText + "): "
		    + menuAction);
	}

	}

	// Menü schließen
	if (drawerLayout != null && listView != null) {
	    if (drawerLayout.isDrawerOpen(listView)) {
		drawerLayout.closeDrawer(listView);
	    }
	}
    }

    /**
     * selectedItem may be a view id or a string resource id, since both are passed above, and the
     * Navigator resolves it; every call clears the back stack, so each menu navigation starts a
     * fresh stack.
     */
    public final void navigateTo(int selectedItem) {
	Switch2FragmentsArguments whichArguments = new Switch2FragmentsArguments.Builder()
	    .setClearBackstack(true)
	    .build();
	Bundle securityBundle = Switch2FragmentsArguments.toBundle(whichArguments);
	activity.navigateToId(selectedItem, securityBundle);
    }
}
