package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Download a second region from its group, then switch back to the cached one; the drawer's switch to the west tariff and back. */
public class RegionSelectFragmentTest extends CoreJobTestBase {

	@Test
	public void secondRegionIsDownloadedAndTheFirstIsSwitchedToFromTheCache() throws Exception {
		startInTalbach();
		drawerClick("Region wechseln");
		// the active region stays on top; the others are in the server's region group
		assertTrue(screenTexts().toString(), screenTexts().contains("Verkehrsverbund Talbach") && screenTexts().contains("Verbünde im Hainland"));
		assertFalse(screenTexts().contains("Nordhainer Verkehrsgemeinschaft"));
		clickText("Verbünde im Hainland");
		assertTrue(currentFragment() instanceof RegionSelectFragment2);
		clickText("Nordhainer Verkehrsgemeinschaft");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		assertEquals(44, prefs().getInt("ACTIVE_KVP", -1));
		assertEquals(2, db().countDownloadedTarifs());
		assertNotNull(db().getTarif(44));

		String cached = db().getTarif(54).getXmlData();
		drawerClick("Region wechseln");
		clickText("Verbünde im Hainland");
		clickText("Verkehrsverbund Talbach");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		assertEquals(54, prefs().getInt("ACTIVE_KVP", -1));
		assertEquals(cached, db().getTarif(54).getXmlData());
		assertTrue(screenTexts().contains("Ticket kaufen"));
	}

	@Test
	public void westTariffEntrySwitchesToItsRegion() throws Exception {
		// the drawer built when the first region was picked lacks the entry (no active region stored
		// yet); the app opened again shows it
		startInTalbach();
		controller.pause().stop().destroy();
		launch();
		drawerClick("Zum Tarif West wechseln");
		waitForMainMenuOf(38);
		clickText("Ticket kaufen");
		assertTrue(screenTexts().toString(), screenTexts().containsAll(java.util.Arrays.asList("Kurzstrecke West", "Tageskarte West")));
		// in 38 the entry leads on to 6503, and there back to 38; the drawer's labels are rebuilt when
		// the app comes back to the front
		controller.pause().resume();
		drawerClick("Zum Tarif Süd wechseln");
		waitForMainMenuOf(6503);
		clickText("Ticket kaufen");
		assertTrue(screenTexts().toString(), screenTexts().contains("Kurzstrecke Süd"));
		controller.pause().resume();
		drawerClick("Zum Tarif West wechseln");
		waitForMainMenuOf(38);
	}

	/** Waits until this region is the active one and its main menu shows. */
	private void waitForMainMenuOf(int org) throws InterruptedException {
		waitFor("main menu of region " + org, () -> prefs().getInt("ACTIVE_KVP", -1) == org && currentFragment() instanceof MainMenuFragment);
	}
}
