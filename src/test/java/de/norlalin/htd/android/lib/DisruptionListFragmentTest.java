package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A12: disruption list from the server, one disruption shown. */
public class DisruptionListFragmentTest extends CoreJobTestBase {

	@Test
	public void disruptionsAreListedAndOpened() throws Exception {
		startInTalbach();
		controller.pause().stop().destroy();
		launch(connectorIntent(connector(25)));
		assertTrue(currentFragment() instanceof DisruptionListFragment);
		String text = "Linie 12: Haltestelle Rosenstrasse wegen Bauarbeiten verlegt";
		waitFor("disruptions", () -> screenTexts().contains(text));
		clickText(text);
		assertTrue(currentFragment() instanceof DisruptionWebFragment);
	}
}
