package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start-up sync (UpdateManager, TariffUpdateManager, UpdateTemplateManager) and the second start. */
public class StartSyncTest extends CoreJobTestBase {

	@Test
	public void regionDownloadIsStoredAndALaterStartOpensTheMainMenu() throws Exception {
		startInTalbach();
		assertEquals(54, prefs().getInt("ACTIVE_KVP", -1));
		assertNotNull(db().getTarif(54));
		assertTrue(db().getTarif(54).getXmlData().length() > 0);

		// each later start shows the main menu at once and keeps the downloaded tariff
		for (int start = 2; start <= 3; start++) {
			controller.pause().stop().destroy();
			launch();
			assertTrue("start " + start + ": " + currentFragment(), currentFragment() instanceof MainMenuFragment);
			assertEquals(1, db().countDownloadedTarifs());
		}
		waitFor("template version", () -> "3".equals(db().getTemplateVersion(54)));
		assertEquals("1.0.0", prefs().getString("TARIF_STRUKTUR_VERSION", ""));
	}
}
