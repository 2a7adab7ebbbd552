/*
 * Makes one whole check-in trip through the screens, from Hauptbahnhof to Am Stadtpark. It then
 * opens the billing history from the settings drawer and expects the entry for today to list that
 * trip as "Hauptbahnhof - Am Stadtpark".
 */
package de.norlalin.htd.android.lib.cibo;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class HistoryTest extends CiboTestBase {

	@Test
	public void billingHistoryListsTheTripsOfTheDay() throws Exception {
		startAtHauptbahnhof("015200000021");
		checkInAt("Hauptbahnhof");
		clickText("Kaufen");
		tap("Check-out");
		slide();
		clickText("Am Stadtpark");
		waitFor("summary", () -> currentFragment() instanceof CheckoutSummaryFragment);
		drawer("Einstellungen");
		clickListItem("Check-in-Abrechnungen");
		assertTrue(currentFragment() instanceof HistoryFragment);
		// The history must offer a clickable text equal to today's date as dd.MM.yyyy. The test
		// builds that text from the clock when it runs and clicks it to open the trips of the day.
		String today = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
		clickText(today);
		assertTrue(screenTexts().toString(), screenTexts().toString().contains("Hauptbahnhof - Am Stadtpark"));
	}
}
