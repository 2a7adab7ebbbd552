/*
 * Covers the price-information search. Two typed stops lead to an overview that shows price level
 * B, and its row opens the purchase wizard with the level already in the shared selection.
 * Pressing Enter in the empty start field stays on the params screen and hands focus to the
 * destination field.
 */
package de.norlalin.htd.android.lib.psa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TimetableTestBase;

public class PsaOverviewFragmentTest extends TimetableTestBase {

	@Test
	public void priceLevelBetweenTwoStopsLeadsToTheTicket() throws Exception {
		openHub();
		clickText("Preisauskunft");
		((android.widget.TextView) controller.get().findViewById(R.id.vba_start_edittext)).setText("Talbach Hauptbahnhof");
		((android.widget.TextView) controller.get().findViewById(R.id.vba_destination_edittext)).setText("Birkenau Bahnhof");
		// The button runs the search on the two texts set directly, so no stop list is picked
		// from.
		click(R.id.vba_suche_button);
		assertTrue(currentFragment() instanceof PsaOverviewFragment);
		// 5.9 km apart: price level B
		assertTrue(screenTexts().contains("Preisstufe B"));
		clickText("Preisstufe B");
		assertTrue(currentFragment().getClass().getName().contains("pauswahl"));
		// Picking level B stores bit mask 2 in column 1 of the selection handed to the wizard.
		assertEquals(2L, ConnectorRouter.getSelection().getParam(1));
	}

	@Test
	public void enterInTheEmptyStartFieldMovesOnToTheDestination() throws Exception {
		openHub();
		clickText("Preisauskunft");
		android.view.View start = controller.get().findViewById(R.id.vba_start_edittext);
		// A down and an up event make up one key press for the field's key handling.
		start.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		start.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		assertTrue(currentFragment() instanceof PsaParamsFragment);
		assertTrue(controller.get().findViewById(R.id.vba_destination_edittext).hasFocus());
	}
}
