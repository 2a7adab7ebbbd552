/*
 * Signs in a new user, completes the personal data and buys through the credit card option. It
 * checks that the direct card form comes prefilled and that a successful card submission ends in
 * the ticket list with one stored ticket. setPaying(true) is called before the method is chosen,
 * so the server accepts the payment.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketListFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.pauswahl.PurchaseTestBase;

/** Direct card checkout on the LogPay pages, without a stored method. */
public class CCDirectPaymentFragmentTest extends PurchaseTestBase {

	@Test
	public void directCardPaymentBuysTheTicket() throws Exception {
		toMainMenu();
		String user = newUser();
		signIn(user, "1234", "home");
		drawer(R.id.btn_Konto);
		clickText("Persönliche Angaben");
		completePersonalData(false);
		drawer(R.id.btn_Home);
		toPaymentScreen();
		server.setPaying(true);
		clickText("Kreditkarte");
		enterPin("1234");
		assertTrue(currentFragment() instanceof CCDirectPaymentFragment);
		// the form comes filled from the personal data
		assertTrue(screenTexts().toString(), screenTexts().containsAll(java.util.Arrays.asList("Max", "Muster", "01.02.1990", "max.muster@example.org")));
		// The number field holds the identifier that newUser returned for the signed-in user.
		assertEquals(user, ((TextView) currentFragment().getView().findViewById(R.id.edit_number)).getText().toString());
		((CheckBox) currentFragment().getView().findViewById(R.id.agb_accept_terms)).setChecked(true);
		clickText("Weiter");
		// The card form is found as the fragment's WebView, and submitCardForm enters the card
		// number there.
		WebView page = find(currentFragment().getView(), WebView.class);
		submitCardForm(page, "4111111111111111");
		waitFor("ticket list", () -> currentFragment() instanceof TicketListFragment);
		assertEquals(1, HandyTicketDatabase.getInstance(controller.get()).getAllTickets().size());
	}
}
