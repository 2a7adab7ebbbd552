/*
 * Drives an external-connector start with the purchase function twice, each time in a new
 * activity. The first launch names nothing, and the ticket-type screen lists the choices. The
 * second launch names the type and the class. The type step is then skipped and the fixed steps
 * run from the area choice to the payment screen. Between the steps the selection held by
 * ConnectorRouter carries what is already chosen.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.CoreJobTestBase;
import de.norlalin.htd.android.lib.config.ExternalConnector;

/** An external app starts the purchase steps (start function 12), naming the ticket type and class to pre-select. */
public class PvSelectFragmentTest extends CoreJobTestBase {

	@Test
	public void namedTicketTypeIsPickedAndTheFixedStepsFollow() throws Exception {
		startInTalbach();
		// The activity started in Talbach is torn down before each connector launch, so that the
		// intent is handled by a new activity.
		controller.pause().stop().destroy();
		launch(connectorIntent(connector(ExternalConnector.FUNKTION_FROM_EXTERNAL_CONNECTION)));
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof PvSelectFragment);
		assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList("Einzelfahrt", "Tageskarte")));
		controller.pause().stop().destroy();

		ExternalConnector named = connector(ExternalConnector.FUNKTION_FROM_EXTERNAL_CONNECTION);
		named.setPv("Einzelfahrt");
		named.setComfort("1. Klasse");
		launch(connectorIntent(named));
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof AreaSelectionFragment);
		assertTrue(ConnectorRouter.getSelection().filled[0]);
		// Column 0 is marked filled by the named type, so the remaining step order starts with the
		// area column.
		assertEquals(Arrays.toString(new int[]{2, 1, 7, 9, 3, 5, 4}), Arrays.toString(ConnectorRouter.getSelection().getTypes()));
		// the user picks area and passengers; the class the connector names is answered and priced
		clickText("Gesamtnetz VTB");
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof UserCountFragment);
		// The passenger step is accepted as it stands, with no count changed, so one adult is
		// priced.
		controller.get().findViewById(de.norlalin.htd.android.lib.R.id.btn_weiter).performClick();
		settle();
		waitFor("payment screen", () -> currentFragment() instanceof PaymentSelectionFragment);
		// The payment screen appears before its price, so the price text is polled for rather than
		// asserted once.
		waitFor("1st-class price in " + screenTexts(), () -> screenTexts().toString().contains("9,20"));
		assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList("Erwachsener", "1. Klasse")));
	}
}
