package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A10: messages fetched from the server (ManageNews), listed and read. */
public class AppInitializerTest extends CoreJobTestBase {

	@Test
	public void newsOfTheSignedInUserAreListed() throws Exception {
		startInTalbach();
		signIn();
		launch();
		waitFor("news stored", () -> !db().getAllMessages().isEmpty());
		drawerClick("Mitteilungen");
		assertTrue(currentFragment() instanceof AppInitializer);
		waitFor("news listed", () -> screenTexts().contains("Willkommen beim HandyTicket"));
	}
}
