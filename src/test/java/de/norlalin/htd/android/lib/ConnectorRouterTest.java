/*
 * Drives the app's interface for other apps with ExternalConnector objects carrying region 54 and
 * a start function. Screen functions are launched through the launcher intent and checked by the
 * fragment shown. The others go through run(), which expects the activity to finish in onCreate
 * and returns the connector it handed back. The last test sends functions 50 and 70 to
 * HTDHiddenActivity instead.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.norlalin.htd.android.lib.config.ExternalConnector;

/** The external-app API (EXTERNAL_CONNECTOR start functions, HTDHiddenActivity). */
public class ConnectorRouterTest extends CoreJobTestBase {

	@Test
	public void screenFunctionsOpenTheirScreen() throws Exception {
		startInTalbach();
		// The first shell is torn down, so each connector launch gets a fresh activity whose start
		// function decides the first screen.
		controller.pause().stop().destroy();
		launch(connectorIntent(connector(2)));
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof TicketListFragment);
		controller.pause().stop().destroy();
		launch(connectorIntent(connector(6)));
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof AppInitializer);
	}

	@Test
	public void functionsWithoutAScreenAnswerThroughTheConnector() throws Exception {
		startInTalbach();
		controller.pause().stop().destroy();

		// 11: an external sale is decoded and stored
		ExternalConnector saved = saveTicket("T900001", "Einzelfahrt Talbach");
		assertEquals(ExternalConnector.RESULT_OK, saved.getResult());
		assertEquals("Einzelfahrt Talbach", db().getTicketByTicketId("T900001").getDescription());

		// 60: favourites export, 31: delete one
		storeTalbachFavourite();
		ExternalConnector exported = run(connector(60));
		assertEquals(ExternalConnector.RESULT_OK, exported.getResult());
		// The export maps favourite ids to value lists whose first item is the display name; that
		// id is what function 31 takes to delete the favourite.
		int id = exported.getFavoriten().keySet().iterator().next();
		assertEquals("Hauptbahnhof", exported.getFavoriten().get(id).get(0));
		ExternalConnector delete = connector(31);
		delete.setFavorit(id);
		assertEquals(ExternalConnector.RESULT_OK, run(delete).getResult());
		assertTrue(db().getFavoritesUnsorted().isEmpty());

		// 80: data wiped, region kept
		assertEquals(ExternalConnector.RESULT_OK, run(connector(80)).getResult());
		// After function 80 the ticket saved through function 11 is gone, while ACTIVE_KVP still
		// holds 54.
		assertEquals(null, db().getTicketByTicketId("T900001"));
		assertEquals(54, prefs().getInt("ACTIVE_KVP", -1));

		// 99: sign-in with msisdn and PIN; a wrong PIN is an error
		ExternalConnector login = connector(99);
		login.setMsisdn("015112345678");
		login.setPin("1234");
		assertEquals(ExternalConnector.RESULT_OK, run(login).getResult());
		// A successful sign-in leaves the msisdn in the database config as uid.
		assertEquals("015112345678", db().getConfigValue("uid"));
	}

	@Test
	public void hiddenActivityUpdatesTariffsAndLoadsTopSellers() throws Exception {
		startInTalbach();
		ExternalConnector sync = connector(50);
		ActivityController<HTDHiddenActivity> hidden = Robolectric.buildActivity(HTDHiddenActivity.class,
				new Intent().putExtra("EXTERNAL_CONNECTOR", sync)).setup();
		// The hidden activity answers asynchronously, so the test waits until it is finishing and
		// then reads the connector from its result intent.
		waitFor("tariff update", () -> hidden.get().isFinishing());
		ExternalConnector result = (ExternalConnector) shadowOf(hidden.get()).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
		assertEquals(ExternalConnector.RESULT_OK, result.getResult());

		ExternalConnector top = connector(70);
		// Function 70 is sent with a coordinate pair, and the returned connector must carry a
		// non-empty top-seller list.
		top.setGeoCoordinate(new double[] {50.112, 8.402});
		ActivityController<HTDHiddenActivity> hidden2 = Robolectric.buildActivity(HTDHiddenActivity.class,
				new Intent().putExtra("EXTERNAL_CONNECTOR", top)).setup();
		waitFor("top sellers", () -> hidden2.get().isFinishing());
		ExternalConnector tops = (ExternalConnector) shadowOf(hidden2.get()).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
		assertEquals(ExternalConnector.RESULT_OK, tops.getResult());
		assertNotNull(tops.getTopsellers());
		assertTrue(!tops.getTopsellers().isEmpty());
	}
}
