package de.norlalin.htd.android.lib.vba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TimetableTestBase;

public class VbaConnectionFragmentTest extends TimetableTestBase {

	@Test
	public void detailShowsTheLegsAndLeadsToTheTicketForIt() throws Exception {
		// Hauptbahnhof - Birkenau Muehlweg: RB 7, change at Birkenau Bahnhof, bus 31
		searchConnection("Hauptbahnhof", "Muehlweg");
		String title = rows(R.id.lv_vba_result).get(0);
		clickRow(R.id.lv_vba_result, title);
		assertTrue(currentFragment() instanceof VbaConnectionFragment);
		assertTrue(screenTexts().contains("RB 7 Regionalbahn"));
		assertTrue(screenTexts().contains("31 Bus"));
		click(R.id.continue_btn);
		// the ticket wizard goes on with the connection's product parameters: single ticket, area
		// 2 (price level B, about 5 km) and the connection's start and destination
		assertTrue(currentFragment().getClass().getName().contains("pauswahl"));
		assertEquals(2L, ConnectorRouter.getSelection().getParam(1));
		assertEquals("Talbach und Birkenau", ConnectorRouter.getSelection().texts[1]);
		assertEquals("Birkenau#Birkenau Muehlweg#", ConnectorRouter.getSelection().texts[8]);
	}
}
