/*
 * Opens the timetable-information hub and checks that it lists the five services enabled by the
 * region's tariff and its stored documents. It then opens four of them in turn, returning with
 * Back each time, and finally waits for a disruption message in the disruptions list.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.hsm.HsmParamsFragment;
import de.norlalin.htd.android.lib.psa.PsaParamsFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;

public class AuskunftMainFragmentTest extends TimetableTestBase {

	@Test
	public void hubListsTheServicesTheTariffEnablesAndOpensThem() throws Exception {
		openHub();
		// functions 15 of the tariff: connections, price levels, departures, disruptions; line
		// plans because the document list the hub fetched from the server was stored
		assertEquals(Arrays.asList("Verbindungen", "Preisauskunft", "Abfahrtsmonitor", "Störungen", "Linienpläne"), rows(R.id.main_listview));
		// Documents for region 54 in the database show that the hub stored the fetched list, which
		// is why the line plans row appears.
		assertTrue(HandyTicketDatabase.getInstance(controller.get()).getDocuments(54).size() > 0);
		clickText("Verbindungen");
		assertTrue(currentFragment() instanceof VbaParamsFragment);
		// Back pops each service screen, so the next click finds the hub's row again.
		controller.get().onBackPressed();
		settle();
		clickText("Preisauskunft");
		assertTrue(currentFragment() instanceof PsaParamsFragment);
		controller.get().onBackPressed();
		settle();
		clickText("Abfahrtsmonitor");
		assertTrue(currentFragment() instanceof HsmParamsFragment);
		controller.get().onBackPressed();
		settle();
		clickText("Störungen");
		assertTrue(currentFragment() instanceof DisruptionListFragment);
		waitFor("disruptions", () -> screenTexts().contains("Linie 12: Haltestelle Rosenstrasse wegen Bauarbeiten verlegt"));
	}
}
