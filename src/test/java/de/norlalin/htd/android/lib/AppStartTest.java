/*
 * Starts the app from its launcher intent on a fresh install, picks a region from the list the
 * server sends, and expects the shell activity to show the main menu with its ticket, my-tickets
 * and favourites entries.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

	@Test
	public void launcherIntentStartsTheShellWithTheMainMenu() throws Exception {
		launch();
		// First start without a region: the regions come from the server.
		assertTrue(currentFragment() instanceof RegionSelectFragment);
		clickText("Verkehrsverbund Talbach");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		assertTrue(controller.get() instanceof HTDActivity);
		assertTrue(screenTexts().containsAll(java.util.Arrays.asList("Ticket kaufen", "Meine Tickets", "Favoriten")));
	}
}
