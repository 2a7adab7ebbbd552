package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A1: the start-up sync (UpdateManager, TariffUpdateManager, UpdateTemplateManager) and the second start. */
public class StartSyncTest extends CoreJobTestBase {

	@Test
	public void regionDownloadIsStoredAndALaterStartOpensTheMainMenu() throws Exception {
		startedTwiceInTalbach();
		assertEquals(54, prefs().getInt("ACTIVE_KVP", -1));
		assertNotNull(db().getTarif(54));
		assertTrue(db().getTarif(54).getXmlData().length() > 0);

		launch();
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		assertEquals(1, db().countDownloadedTarifs());
		waitFor("template version", () -> "3".equals(db().getTemplateVersion(54)));
		assertEquals("1.0.0", prefs().getString("TARIF_STRUKTUR_VERSION", ""));
	}

	@Test
	public void changedTariffStructureVersionReloadsTheOfflineTariffs() throws Exception {
		startInTalbach();
		controller.pause().stop().destroy();
		prefs().edit().putString("TARIF_STRUKTUR_VERSION", "old").commit();
		db().storeTarif(54, "<stale/>");

		launch();
		waitFor("tariff reloaded", () -> db().getTarif(54) != null && !db().getTarif(54).getXmlData().equals("<stale/>"));
		assertEquals(54, prefs().getInt("ACTIVE_KVP", -1));
		assertTrue(!"old".equals(prefs().getString("TARIF_STRUKTUR_VERSION", "")));
	}
}
