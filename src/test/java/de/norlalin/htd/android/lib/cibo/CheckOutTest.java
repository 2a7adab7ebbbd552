/*
 * Checks the user in at Hauptbahnhof and then checks them out at Schulzentrum through the
 * check-out slider. The summary then shows start, destination, route and a price of 0,00, and both
 * the stored check-in mark and the manager's state are cleared. A second test shows that a mark
 * naming another region blocks the check-out with a dialog.
 */
package de.norlalin.htd.android.lib.cibo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.util.AppPrefs;

public class CheckOutTest extends CiboTestBase {

	@Test
	public void checkOutAtTheExitStopShowsTheTripSummary() throws Exception {
		startAtHauptbahnhof("015200000011");
		checkInAt("Hauptbahnhof");
		clickText("Kaufen");
		tap("Check-out");
		assertTrue(currentFragment() instanceof CheckOutFragment);
		slide();
		clickText("Schulzentrum");
		waitFor("summary", () -> currentFragment() instanceof CheckoutSummaryFragment);
		String screen = screenTexts().toString();
		assertTrue(screen, screenTexts().containsAll(java.util.List.of("Start: Hauptbahnhof", "Ziel: Schulzentrum")));
		assertTrue(screen, screen.contains("0,00"));
		assertTrue(screen, screen.contains("Hauptbahnhof - Schulzentrum"));
		// Check-out must remove the stored mark; while the mark is there, the app still counts as
		// checked in.
		assertFalse(AppPrefs.getPreferences().contains("checked_in_kvp"));
		assertFalse(CheckInManager.INSTANCE.isCheckedIn());
		clickText("Kaufen");
		assertTrue(screenTexts().contains("Check-in starten"));
	}

	@Test
	public void aCheckInOfAnotherRegionIsNotCheckedOutHere() throws Exception {
		startAtHauptbahnhof("015200000012");
		checkInAt("Hauptbahnhof");
		// The running trip was started in another region: the app's own mark names that one.
		AppPrefs.getPreferences().edit().putString("checked_in_kvp", "015200000012:44").apply();
		clickText("Kaufen");
		tap("Check-out");
		// The check-out screen is never opened; only the dialog appears.
		assertFalse(currentFragment() instanceof CheckOutFragment);
		assertTrue(lastDialogTexts().toString(), lastDialogTexts().contains("Sie sind bereits in einer anderen Region eingecheckt."));
	}
}
