package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketListFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.payment.logpay.ui.ThreeDsDialogFragment;

/** Price and payment screen, paying with a stored LogPay method or Monheim pass, 3-D Secure, adding a method on the way. */
public class PaymentSelectionFragmentTest extends PurchaseTestBase {

	/** Signed in, on the payment screen: adds a LogPay method of the given kind through the LogPay page. */
	private void addMethodFromPaymentScreen(String kind) throws Exception {
		toMainMenu();
		signIn(newUser(), "1234", "home");
		toPaymentScreen();
		clickText("Zum Kauf Zahlungsmittel hinzufügen");
		clickText(kind);
		// a new customer completes the personal data LogPay needs first
		completePersonalData();
		if (!(currentFragment() instanceof de.norlalin.htd.android.lib.PaymentWebViewFragment)) clickText(kind);
		WebView page = find(controller.get().getWindow().getDecorView(), WebView.class);
		followLink(page, shadowOf(page).getLastLoadedUrl(), "ok");
		waitFor("method on the buy button", () -> screenTexts().toString().contains("Bezahlen mit:"));
	}

	private WebView threeDsPage() throws Exception {
		waitFor("3-D Secure", () -> currentFragment().getChildFragmentManager().findFragmentByTag("3ds") != null);
		DialogFragment dialog = (DialogFragment) currentFragment().getChildFragmentManager().findFragmentByTag("3ds");
		assertTrue(dialog instanceof ThreeDsDialogFragment);
		return find(dialog.getDialog().getWindow().getDecorView(), WebView.class);
	}

	private int storedTickets() {
		return HandyTicketDatabase.getInstance(controller.get()).getAllTickets().size();
	}

	@Test
	public void cardPurchaseWithThreeDsStoresTheTicketAndListsIt() throws Exception {
		addMethodFromPaymentScreen("Kreditkarte");
		assertTrue(screenTexts().toString(), screenTexts().contains("Preis: 2,80 EUR "));
		server.setPaying(true);
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		enterPin("1234");
		WebView challenge = threeDsPage();
		followLink(challenge, shadowOf(challenge).getLastLoadedUrl(), "ok");
		waitFor("ticket list", () -> currentFragment() instanceof TicketListFragment);
		assertEquals(1, storedTickets());
		assertTrue(screenTexts().toString(), screenTexts().contains("Einzelfahrt Stadtgebiet Talbach 1 Erwachsener 2. Klasse"));
		assertTrue(screenTexts().contains("2,80 EUR"));
		clickText("Einzelfahrt Stadtgebiet Talbach 1 Erwachsener 2. Klasse");
		assertTrue(currentFragment() instanceof de.norlalin.htd.android.lib.TicketDetailFragment);
	}

	/** Turning the device during the challenge recreates the screen: the challenge, whose listener is gone, closes. */
	@Test
	public void recreatedScreenClosesTheThreeDsChallenge() throws Exception {
		addMethodFromPaymentScreen("Kreditkarte");
		server.setPaying(true);
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		enterPin("1234");
		threeDsPage();
		controller.recreate();
		settle();
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof PaymentSelectionFragment);
		assertTrue(currentFragment().getChildFragmentManager().findFragmentByTag("3ds") == null);
		assertEquals(0, storedTickets());
	}

	@Test
	public void refusedChargeAndFailedThreeDsStoreNoTicket() throws Exception {
		addMethodFromPaymentScreen("Kreditkarte");
		// billing off: the stand-in refuses the charge before any challenge
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		enterPin("1234");
		assertTrue(dialogTexts().contains("Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt)."));
		assertTrue(currentFragment() instanceof PaymentSelectionFragment);
		assertEquals(0, storedTickets());
		// the card holder cancels the challenge
		server.setPaying(true);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		enterPin("1234");
		WebView challenge = threeDsPage();
		followLink(challenge, shadowOf(challenge).getLastLoadedUrl(), "fail");
		assertTrue(dialogTexts().contains("Die 3-D-Secure-Pruefung ist fehlgeschlagen."));
		assertTrue(currentFragment() instanceof PaymentSelectionFragment);
		assertEquals(0, storedTickets());
		// a wrong PIN at the prompt: the server refuses the purchase as it refuses the login
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		enterPin("9999");
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Anmeldung fehlgeschlagen: Rufnummer oder PIN falsch."));
		assertEquals(0, storedTickets());
	}

	/** The user picks the stored Monheim pass instead of the first listed method and pays with it; for a child, at the child fare. */
	@Test
	public void monheimPassChosenOnThePaymentScreenPaysTheTicket() throws Exception {
		String user = newUser();
		server.addPaymentMethod(user, "POSTDD");
		server.addPaymentMethod(user, "MHP");
		toMainMenu();
		signIn(user, "1234", "home");
		toPaymentScreen("Kind (6-14 Jahre)", "1,70");
		assertTrue(screenTexts().toString(), screenTexts().contains("Kind (6-14 Jahre)"));
		controller.get().findViewById(R.id.btn_edit_pm).performClick();
		settle();
		clickText("Monheim-Pass ");
		assertTrue(screenTexts().toString(), screenTexts().contains("Bezahlen mit: Monheim-Pass "));
		server.setPaying(true);
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		enterPin("1234");
		waitFor("ticket list", () -> currentFragment() instanceof TicketListFragment);
		assertEquals(1, storedTickets());
		assertTrue(screenTexts().toString(), screenTexts().containsAll(java.util.Arrays.asList("Einzelfahrt Stadtgebiet Talbach 1 Kind (6-14 Jahre) 2. Klasse", "1,70 EUR")));
	}

	/** Google Pay is offered only where Play services are present; this device has none, whatever the wallet says. */
	@Test
	public void googlePayIsDroppedWithoutPlayServices() throws Exception {
		com.google.android.gms.wallet.PaymentsClient.setReadyToPay(true);
		try {
			toMainMenu();
			signIn(newUser(), "1234", "home");
			toPaymentScreen();
			androidx.recyclerview.widget.RecyclerView direct = currentFragment().getView().findViewById(R.id.direct_payment_list);
			waitFor("direct methods", () -> direct.getAdapter() != null);
			// the server offers card, PayPal express and Google Pay
			assertEquals(2, direct.getAdapter().getItemCount());
		} finally {
			com.google.android.gms.wallet.PaymentsClient.setReadyToPay(false);
		}
	}
}
