/*
 * Walks the main menu's entries, the footer favourites button, the header that slides the drawer
 * open, and the drawer entries. It checks each target fragment, that back returns to the main
 * menu, and that a final back finishes the activity.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, footer, drawer, header and back navigation. */
public class MainMenuFragmentTest extends CoreJobTestBase {

	@Test
	public void entriesOpenTheirTargetsAndBackLeadsHome() throws Exception {
		startInTalbach();
		clickText("Meine Tickets");
		assertTrue(currentFragment() instanceof TicketListFragment);
		back();
		assertTrue(currentFragment() instanceof MainMenuFragment);
		controller.get().findViewById(R.id.btn_Favoriten).performClick();
		settle();
		assertTrue(currentFragment() instanceof FavoritesFragment);
		back();

		// Tapping the header title slides the drawer open; the slide moves on as frames are drawn.
		controller.get().findViewById(R.id.header_title).performClick();
		// Idling the main looper for a second runs the drawer's posted animation steps.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		androidx.drawerlayout.widget.DrawerLayout drawer = controller.get().findViewById(R.id.drawer_layout);
		// computeScroll advances the drawer's slide by hand, in place of a drawn frame, so
		// isDrawerOpen can become true.
		drawer.computeScroll();
		settle();
		assertTrue(drawer.isDrawerOpen(controller.get().findViewById(R.id.left_drawer)));

		drawerClick("Hilfe");
		assertTrue(currentFragment() instanceof HilfeFragment);
		drawerClick("Mitteilungen");
		// The Mitteilungen entry shows AppInitializer.
		assertTrue(currentFragment() instanceof AppInitializer);
		drawerClick("Region wechseln");
		assertTrue(currentFragment() instanceof RegionSelectFragment);
		back();
		assertTrue(currentFragment() instanceof MainMenuFragment);
		back();
		// Back on the main menu leaves the app, so the activity is finishing.
		assertTrue(controller.get().isFinishing());
	}
}
