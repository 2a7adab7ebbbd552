/*
 * Drives NavigationManager through the activity's navigator field. With no region chosen, asking
 * for favourites lands on the region picker and shows the no-region info dialog. With a region,
 * the purchase target opens a product selection screen and turns parameter selection on.
 * Favourites then turns it off and leaves at least one back stack entry, and home returns to the
 * main menu with an empty back stack.
 */
package de.norlalin.htd.android.lib.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.CoreJobTestBase;
import de.norlalin.htd.android.lib.FavoritesFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.RegionSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;

/** NavigationManager.navigateToId: the region gate, the targets, the purchase flag and home clearing the back stack. */
public class NavigationManagerTest extends CoreJobTestBase {

	/**
	 * The navigator is a field of HTDActivity, so each call casts the current activity and reads
	 * it afresh.
	 */
	private NavigationManager navigator() {
		return ((HTDActivity) controller.get()).navigator;
	}

	@Test
	public void withoutARegionOnlyTheRegionScreenOpens() throws Exception {
		launch();
		navigator().navigateTo(R.id.btn_Favoriten);
		settle();
		assertTrue(currentFragment() instanceof RegionSelectFragment);
		String info = controller.get().getString(R.string.app_info_no_region);
		assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(info));
	}

	@Test
	public void targetsOpenAndHomeClearsTheBackStack() throws Exception {
		startInTalbach();
		navigator().navigateTo(R.id.btn_TicketKauf);
		settle();
		assertTrue(ParamSelector.isSelectionActive());
		// The class is matched by name prefix, so any screen whose simple name starts with
		// ProductSelectionFragment, ProductSelectionFragment2 included, passes.
		assertTrue(String.valueOf(currentFragment()), currentFragment().getClass().getSimpleName().startsWith("ProductSelectionFragment"));
		navigator().navigateTo(R.id.btn_Favoriten);
		settle();
		assertFalse(ParamSelector.isSelectionActive());
		assertTrue(currentFragment() instanceof FavoritesFragment);
		assertTrue(controller.get() instanceof HTDActivity
				&& ((HTDActivity) controller.get()).getSupportFragmentManager().getBackStackEntryCount() > 0);
		navigator().navigateTo(R.id.btn_Home);
		settle();
		assertTrue(currentFragment() instanceof MainMenuFragment);
		assertEquals(0, ((HTDActivity) controller.get()).getSupportFragmentManager().getBackStackEntryCount());
	}
}
