package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A4: main menu, drawer, header and back navigation. */
public class MainMenuFragmentTest extends CoreJobTestBase {

	@Test
	public void entriesOpenTheirTargetsAndBackLeadsHome() throws Exception {
		startInTalbach();
		clickText("Meine Tickets");
		assertTrue(currentFragment() instanceof TicketListFragment);
		back();
		assertTrue(currentFragment() instanceof MainMenuFragment);

		drawerClick("Hilfe");
		assertTrue(currentFragment() instanceof HilfeFragment);
		drawerClick("Mitteilungen");
		assertTrue(currentFragment() instanceof AppInitializer);
		drawerClick("Region wechseln");
		assertTrue(currentFragment() instanceof RegionSelectFragment);
		back();
		assertTrue(currentFragment() instanceof MainMenuFragment);
		back();
		assertTrue(controller.get().isFinishing());
	}
}
