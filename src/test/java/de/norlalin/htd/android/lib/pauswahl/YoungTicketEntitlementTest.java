/*
 * Walks one region's entitlement-gated ticket through three states, each resting on the session
 * before it. As a guest, choosing it shows a must-log-in dialog and stays on the product list.
 * Signed in without proof, the choice opens the upload screen. Once the test server marks the
 * user's entitlement active, the same choice leads through the area step to a priced payment
 * screen.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.UploadEntitlementFragment;

/** YoungTicketPLUS is sold only after the server's entitlement check (region 44 lists it in its two-level menu). */
public class YoungTicketEntitlementTest extends PurchaseTestBase {

	@Test
	public void guestIsToldToLogInWithoutProofUploadWithActiveProofBuys() throws Exception {
		launch();
		clickText("Nordhainer Verkehrsgemeinschaft");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		clickText("Ticket kaufen");
		clickText("YoungTicketPLUS");
		String mustLogIn = controller.get().getString(R.string.ent_must_be_loggedin);
		assertTrue(dialogTexts().toString(), dialogTexts().contains(mustLogIn));
		assertTrue(currentFragment() instanceof ProductSelectionFragment2);
		// The dialog must be dismissed before the sign-in can go on.
		clickDialogButton(controller.get().getString(android.R.string.ok));

		String user = newUser();
		signIn(user, "1234", "home");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		clickText("Ticket kaufen");
		clickText("YoungTicketPLUS");
		waitFor("upload screen", () -> currentFragment() instanceof UploadEntitlementFragment);

		// The entitlement changes on the server while the upload screen is open, so back and a new
		// choice make the app check again.
		server.setEntitlement(user, "ACTIVE");
		controller.get().onBackPressed();
		settle();
		clickText("YoungTicketPLUS");
		waitFor("area step", () -> currentFragment() instanceof AreaSelectionFragment);
		clickText("Nordhain Stadt");
		waitFor("payment screen", () -> currentFragment() instanceof PaymentSelectionFragment);
		waitFor("price", () -> screenTexts().toString().contains("36,50"));
	}
}
