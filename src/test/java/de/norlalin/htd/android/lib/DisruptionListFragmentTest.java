package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start function 25 opens the disruption list from the server; a disruption opens in its web view. */
public class DisruptionListFragmentTest extends CoreJobTestBase {

	@Test
	public void disruptionsAreListedAndOpened() throws Exception {
		startInTalbach();
		controller.pause().stop().destroy();
		launch(connectorIntent(connector(25)));
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof DisruptionListFragment);
		String text = "Linie 12: Haltestelle Rosenstrasse wegen Bauarbeiten verlegt";
		waitFor("disruptions", () -> screenTexts().contains(text));
		assertTrue(db().getDisruptions(54).size() > 0);
		clickText(text);
		assertTrue(currentFragment() instanceof DisruptionWebFragment);
	}
}
