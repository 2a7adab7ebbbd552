package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.norlalin.htd.android.lib.config.ExternalConnector;

public class HTDExtAuskActivityTest extends TimetableTestBase {

	@Test
	public void journeyRequestOfAnotherAppBecomesTheTicketSelection() throws Exception {
		startInTalbach();
		controller.pause().stop().destroy();
		// start function 40 with the journey request of an information app
		ExternalConnector ec = new ExternalConnector();
		ec.setStartFunction(40);
		ec.setInitialKvp(54);
		ec.setAuskunftRequest("<inf><rqp>vba</rqp><ortHstVon>Talbach Hauptbahnhof</ortHstVon><ortHstNach>Birkenau Bahnhof</ortHstNach></inf>");
		launch(launcherIntent().putExtra("EXTERNAL_CONNECTOR", ec));
		// the stand-in's connections (about 5.9 km: price level B) fill the ticket selection
		waitFor("ticket selection", () -> ConnectorRouter.getSelection().getParam(1) == 2L);
		assertEquals(1L, ConnectorRouter.getSelection().getParam(2));
	}
}
