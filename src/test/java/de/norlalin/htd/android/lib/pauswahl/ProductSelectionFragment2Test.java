/*
 * Walks the two-level ticket menu of the Nordhainer region. A group with several products opens
 * ProductSelectionFragment listing only that group's tickets, and back returns to the group list.
 * The time-ticket group goes straight to area selection and on to the payment screen with a server
 * price of 54,00 EUR.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import de.norlalin.htd.android.lib.MainMenuFragment;

/** Buying through the two-level menu (region 44 has a screen 1). */
public class ProductSelectionFragment2Test extends PurchaseTestBase {

	@Test
	public void groupWithSeveralEntriesOpensTheListAndOneEntryOpensItsSteps() throws Exception {
		launch();
		clickText("Nordhainer Verkehrsgemeinschaft");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		clickText("Ticket kaufen");
		assertTrue(currentFragment() instanceof ProductSelectionFragment2);
		assertTrue(screenTexts().containsAll(Arrays.asList("Einzel- und Tagestickets", "Zeitkarten")));
		clickText("Einzel- und Tagestickets");
		assertTrue(currentFragment() instanceof ProductSelectionFragment);
		assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList("Einzelfahrt", "Tageskarte")));
		// Monatskarte belongs to the other group, so it must not appear in this one.
		assertTrue(!screenTexts().contains("Monatskarte"));
		controller.get().onBackPressed();
		settle();
		clickText("Zeitkarten");
		// Zeitkarten holds a single entry, so it skips the product list and opens that entry's
		// first step, the area choice.
		assertTrue(currentFragment() instanceof AreaSelectionFragment);
		clickText("Nordhain Stadt");
		// the month ticket: its start date was set for it, its price comes from the server
		waitFor("payment screen", () -> currentFragment() instanceof PaymentSelectionFragment);
		waitFor("price", () -> screenTexts().toString().contains("Preis: 54,00 EUR"));
		assertTrue(screenTexts().toString().contains("Gueltig einen Monat"));
	}
}
