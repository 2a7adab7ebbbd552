/*
 * Drives the departure monitor of the timetable hub: pick a stop, search, and read the result list
 * rows as texts. One test pages to later departures, stores the stop as a favourite and finds it
 * in the departure history. The other runs the scheduled refresh by hand and checks three things:
 * the search time moves by 30 seconds, the task is scheduled again, and pausing the activity
 * clears it.
 */
package de.norlalin.htd.android.lib.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TimetableTestBase;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;

public class HsmResultScreenTest extends TimetableTestBase {

	/**
	 * Opens the monitor for a stop, searches and waits until the result list has rows. It returns
	 * the fragment so tests can reach its refresh task.
	 */
	private HsmResultScreen departuresOf(String stop) throws Exception {
		openHub();
		clickText("Abfahrtsmonitor");
		pickStop(R.id.hsm_start_edittext, stop);
		click(R.id.hsm_suche_button);
		waitFor("departures", () -> !rows(R.id.lv_hsm_result).isEmpty());
		return (HsmResultScreen) currentFragment();
	}

	/**
	 * Keeps only rows shaped like HH:mm, the departure times among the other texts of the list.
	 */
	private static List<String> times(List<String> rows) {
		List<String> out = new java.util.ArrayList<>();
		for (String r : rows) {
			if (r.matches("\\d\\d:\\d\\d")) {
				out.add(r);
			}
		}
		return out;
	}

	@Test
	public void departuresLaterFavouriteAndHistory() throws Exception {
		departuresOf("Marktplatz");
		List<String> first = rows(R.id.lv_hsm_result);
		assertEquals("Talbach Marktplatz", ((android.widget.TextView) controller.get().findViewById(R.id.tv_haltestelle)).getText().toString());
		// The first row text must be 12, and both listed destinations must appear.
		assertEquals("12", first.get(0));
		assertTrue(first.contains("Talbach Hauptbahnhof") && first.contains("Talbach Universitaet"));

		click(R.id.btn_spaeter);
		// later starts at the last departure shown before
		assertEquals(times(first).get(times(first).size() - 1), times(rows(R.id.lv_hsm_result)).get(0));

		HandyTicketDatabase db = HandyTicketDatabase.getInstance(controller.get());
		click(R.id.hsm_fav_button);
		// Exactly one favourite, of type 4 like the departure history, named after the stop shown.
		KvpEntry[] favs = db.getFavoritesUnsorted().toArray(new KvpEntry[0]);
		assertEquals(1, favs.length);
		assertEquals(4, favs[0].getType());
		assertEquals("Talbach Marktplatz", favs[0].getDispName());

		// the stop went into the departure history (type 4) that the params screen lists
		assertEquals(1, db.getInquiries(54, 4).size());
		click(R.id.tv_haltestelle);
		assertTrue(currentFragment() instanceof HsmParamsFragment);
		assertEquals("Talbach Marktplatz", rows(R.id.lv_ausk_history).get(0));
	}

	@Test
	public void nearDeparturesAreRefreshedHalfAMinuteLater() throws Exception {
		HsmResultScreen screen = departuresOf("Hauptbahnhof");
		// departures within the hour: a refresh is scheduled
		assertNotNull(screen.refreshTask);
		// Search time before the refresh, compared with the time after it below.
		long before = AuskunftManager.getCalendar().getTimeInMillis();
		// Runs the task directly instead of waiting for its schedule; settle() then lets the
		// answer be processed.
		screen.refreshTask.run();
		settle();
		assertEquals(before + 30000, AuskunftManager.getCalendar().getTimeInMillis());
		// the answer to the refresh is shown and schedules the next one
		assertTrue(!rows(R.id.lv_hsm_result).isEmpty());
		assertNotNull(screen.refreshTask);
		// leaving the screen stops refreshing
		controller.pause();
		assertEquals(null, screen.refreshTask);
	}
}
