/*
 * Reaches ProductReadyFragment by asking the activity to navigate to the
 * htd_frag_mobilepayment_purchase_btn id once the payment screen is open, then checks its header,
 * area and both prices and presses its buy button. With server payment on, the ticket is stored
 * and listed. With it off, a refusal dialog shows, the screen stays, and no ticket is stored.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketListFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;

/**
 * The single-screen purchase shows the chosen ticket and its price and buys it on the
 * phone bill. Nothing in the app navigates there; it opens as the navigator's own target
 * htd_frag_mobilepayment_purchase_btn.
 */
public class ProductReadyFragmentTest extends PurchaseTestBase {

	/** Signed in with the PIN saved (the screen buys with the stored PIN), a single trip chosen: the single screen. */
	private ProductReadyFragment openWithChosenTicket() throws Exception {
		toMainMenu();
		((HTDActivity) controller.get()).showFragment(LoginFragment.newInstance(new LoginArguments.Builder().setNavTo("home").build()));
		settle();
		((android.widget.CheckBox) currentFragment().getView().findViewById(R.id.htd_frag_loginregister_savepin)).setChecked(true);
		signIn(newUser(), "1234", "home");
		toPaymentScreen();
		((HTDActivity) controller.get()).navigateToId(R.id.htd_frag_mobilepayment_purchase_btn, null);
		settle();
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof ProductReadyFragment);
		ProductReadyFragment ready = (ProductReadyFragment) currentFragment();
		// The buy button turning enabled is taken as the sign that the price has arrived.
		waitFor("price", () -> ready.buyButton.isEnabled());
		return ready;
	}

	private int storedTickets() {
		return HandyTicketDatabase.getInstance(controller.get()).getAllTickets().size();
	}

	@Test
	public void chosenTicketIsShownWithItsPriceAndBought() throws Exception {
		ProductReadyFragment ready = openWithChosenTicket();
		assertEquals("Einzelfahrt", ready.headerView.getText().toString());
		assertTrue(screenTexts().toString(), screenTexts().contains("Stadtgebiet Talbach"));
		assertTrue(ready.ticketPriceView.getText().toString().contains("2,80 EUR"));
		assertTrue(ready.totalPriceView.getText().toString().contains("2,80 EUR"));
		server.setPaying(true);
		ready.buyButton.performClick();
		waitFor("ticket list", () -> currentFragment() instanceof TicketListFragment);
		assertEquals(1, storedTickets());
		assertTrue(screenTexts().toString(), screenTexts().contains("Einzelfahrt Stadtgebiet Talbach 1 Erwachsener 2. Klasse"));
		assertTrue(screenTexts().contains("2,80 EUR"));
	}

	@Test
	public void unpaidPurchaseShowsTheRefusalAndStoresNoTicket() throws Exception {
		ProductReadyFragment ready = openWithChosenTicket();
		// setPaying was never switched on in this test, so the server refuses the charge.
		ready.buyButton.performClick();
		settle();
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt)."));
		assertTrue(currentFragment() instanceof ProductReadyFragment);
		assertEquals(0, storedTickets());
	}
}
