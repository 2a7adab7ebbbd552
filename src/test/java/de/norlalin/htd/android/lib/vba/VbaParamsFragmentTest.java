/*
 * Runs a connection search and checks the result rows, the history record written for it, the
 * history list on the params screen, and a second search after start and destination are swapped.
 * The history record is read from the database with getInquiries(54, 2), and the test's own
 * comment names type 2 as the history.
 */
package de.norlalin.htd.android.lib.vba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TimetableTestBase;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.XmlRecord;

public class VbaParamsFragmentTest extends TimetableTestBase {

	@Test
	public void searchListsConnectionsAndKeepsTheRouteInTheHistory() throws Exception {
		searchConnection("Hauptbahnhof", "Universitaet");
		assertTrue(currentFragment() instanceof VbaOverviewFragment);
		assertTrue(screenTexts().containsAll(Arrays.asList("Talbach Hauptbahnhof", "Talbach Universitaet")));
		// three connections of bus 12 (13 minutes), price level A
		assertEquals(3, ((android.widget.ListView) controller.get().findViewById(R.id.lv_vba_result)).getChildCount());
		// Each row reads as departure, arrival and lowest price, for example "08:05 - 08:18 ab
		// 2,80 EUR" for a 13-minute ride.
		assertTrue(rows(R.id.lv_vba_result).get(0).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d ab 2,80 EUR"));

		// the search went into the history (type 2) and the params screen lists it
		XmlRecord[] history = HandyTicketDatabase.getInstance(controller.get()).getInquiries(54, 2).toArray(new XmlRecord[0]);
		assertEquals(1, history.length);
		// parseRoute puts the start at index 0 and the destination at index 1, in the order of the
		// search.
		Point[] route = history[0].parseRoute();
		assertEquals("Talbach Hauptbahnhof", route[0].getPointText());
		assertEquals("Talbach Universitaet", route[1].getPointText());
		click(R.id.start_ziel);
		assertTrue(currentFragment() instanceof VbaParamsFragment);
		assertEquals(Arrays.asList("Talbach Hauptbahnhof", "Talbach Universitaet"), rows(R.id.lv_ausk_history));

		// swap: the search now runs the other way
		click(R.id.vba_shuffle);
		click(R.id.vba_suche_button);
		// waitFor polls until the list shows rows again; then the start and destination fields are
		// compared in swapped order.
		waitFor("connections back", () -> ((android.widget.ListView) controller.get().findViewById(R.id.lv_vba_result)).getChildCount() > 0);
		assertEquals(Arrays.asList("Talbach Universitaet", "Talbach Hauptbahnhof"), Arrays.asList(
				((android.widget.TextView) controller.get().findViewById(R.id.tv_Start)).getText().toString(),
				((android.widget.TextView) controller.get().findViewById(R.id.tv_Ziel)).getText().toString()));
	}
}
