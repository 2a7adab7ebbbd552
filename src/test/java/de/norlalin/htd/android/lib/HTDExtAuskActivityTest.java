package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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

	@Test
	public void journeyByReferenceBecomesTheTicketSelection() throws Exception {
		startInTalbach();
		controller.pause().stop().destroy();
		// an information app searched the journey on the same server, which named it by an id
		String answer = post("<mserviceRequest><process act=\"generic.AuskunftProzess\"><data><inf><rqp>vba</rqp>"
				+ "<ortHstVon>Talbach Hauptbahnhof</ortHstVon><ortHstNach>Birkenau Bahnhof</ortHstNach></inf></data></process></mserviceRequest>");
		String id = answer.replaceAll("(?s).*<requestID>([^<]*)</requestID>.*", "$1");
		// start function 40 with that id
		ExternalConnector ec = new ExternalConnector();
		ec.setStartFunction(40);
		ec.setInitialKvp(54);
		ec.setAuskunftRequestID(id);
		launch(launcherIntent().putExtra("EXTERNAL_CONNECTOR", ec));
		waitFor("ticket selection", () -> ConnectorRouter.getSelection().getParam(1) == 2L);
		controller.pause().stop().destroy();

		// the same reference handed to HTDExtAuskActivity; an unknown one gets the server's error
		ConnectorRouter.setSelection(null);
		launch(new Intent(RuntimeEnvironment.getApplication(), HTDExtAuskActivity.class).putExtra("REF_EXT_VBA_RESULT", id));
		waitFor("ticket selection", () -> ConnectorRouter.getSelection().getParam(1) == 2L);
		controller.pause().stop().destroy();
		launch(new Intent(RuntimeEnvironment.getApplication(), HTDExtAuskActivity.class).putExtra("REF_EXT_VBA_RESULT", "VBA0"));
		waitFor("error", () -> dialogTexts().contains("Keine Auskunft zur Referenz \"VBA0\" gefunden."));
	}

	/** A request to the stand-in's data portal, as another app of the same server sends it. */
	private static String post(String xml) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/portals/dataportal").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(xml.getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
