/*
 * Buys the 2,80 EUR adult single trip with coupon balance, setting and reading each user's balance
 * in cents through reflection on the test server's private users map. One test covers a balance
 * that pays alone. Two cover a split in which 1,00 EUR comes from the coupon and the rest from a
 * stored direct debit picked in the second-method dialog, ending once with success and once with a
 * refusal. One checks that recreating the activity drops that dialog. Another calls PaymentHelper
 * directly to see which payment systems take the coupon first.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketListFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.AddPaymentDialog;
import de.norlalin.htd.android.lib.payment.PaymentHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.payment.PaymentMethod;
import de.norlalin.htd.android.payment.paypal.PayPalNonceData;

/** Paying the 2,80 EUR ticket with the coupon balance, alone or split with a stored method. */
public class CouponPaymentTest extends PurchaseTestBase {

	/** The stand-in's coupon balance of a user, in cents (as the coupon tests reach it). */
	private static java.lang.reflect.Field couponCents(String msisdn, Object[] user) throws Exception {
		// Both users and couponCents are private, hence setAccessible; user[0] hands the found
		// user back to the caller, which needs it as the target of get or set.
		java.lang.reflect.Field users = server.getClass().getDeclaredField("users");
		users.setAccessible(true);
		// An msisdn the server does not know gives null here, and getClass on the next line then
		// throws a NullPointerException.
		user[0] = ((java.util.Map<?, ?>) users.get(server)).get(msisdn);
		java.lang.reflect.Field f = user[0].getClass().getDeclaredField("couponCents");
		f.setAccessible(true);
		return f;
	}

	private static void setCoupon(String msisdn, long cents) throws Exception {
		Object[] u = new Object[1];
		// The field holds a long, so cents is stored as a long: 100 means 1,00 EUR.
		couponCents(msisdn, u).set(u[0], cents);
	}

	private static long coupon(String msisdn) throws Exception {
		Object[] u = new Object[1];
		return (long) couponCents(msisdn, u).get(u[0]);
	}

	private int storedTickets() {
		return HandyTicketDatabase.getInstance(controller.get()).getAllTickets().size();
	}

	private void buy() throws Exception {
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		enterPin("1234");
	}

	/** A user with a direct debit and 1,00 EUR coupon balance picks the coupon and buys: the second-method dialog. */
	private AddPaymentDialog toSecondMethodDialog(String user) throws Exception {
		// The debit is the second method: after the 100 cent coupon, 280 - 100 = 180 cents of the
		// price remain for it.
		server.addPaymentMethod(user, "POSTDD");
		setCoupon(user, 100);
		toMainMenu();
		signIn(user, "1234", "home");
		toPaymentScreen();
		controller.get().findViewById(R.id.btn_edit_pm).performClick();
		settle();
		// The label shows the 100 cents set above as "1,00 EUR", so this text must match that
		// balance.
		clickText("Gutschein | 1,00 EUR");
		buy();
		// The dialog is found by its class-name tag; null means the purchase asked for no second
		// method.
		return (AddPaymentDialog) ((androidx.fragment.app.FragmentActivity) controller.get()).getSupportFragmentManager().findFragmentByTag(AddPaymentDialog.class.getName());
	}

	/** ... then picks the debit for the rest. */
	private String toSplitPayment() throws Exception {
		String user = newUser();
		AddPaymentDialog second = toSecondMethodDialog(user);
		assertTrue("no second-method dialog", second != null);
		RecyclerView list = second.requireView().findViewById(R.id.payment_methods_list);
		// Only the debit qualifies as the second method, so the wait is for exactly one row before
		// the first is clicked.
		waitFor("methods", () -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		settle();
		assertTrue(screenTexts().toString(), screenTexts().contains("Bezahlen mit 1: Gutschein | 1,00 EUR"));
		return user;
	}

	@Test
	public void couponCoveringThePricePaysAlone() throws Exception {
		String user = newUser();
		setCoupon(user, 500);
		toMainMenu();
		signIn(user, "1234", "home");
		toPaymentScreen();
		assertTrue(screenTexts().toString(), screenTexts().contains("Bezahlen mit: Gutschein | 5,00 EUR"));
		server.setPaying(true);
		buy();
		waitFor("ticket list", () -> currentFragment() instanceof TicketListFragment);
		assertEquals(1, storedTickets());
		// 500 cents less the 280 cent price leaves 220.
		assertEquals(220L, coupon(user));
	}

	@Test
	public void splitPaymentTakesTheCouponAndTheRestFromTheSecondMethod() throws Exception {
		String user = toSplitPayment();
		server.setPaying(true);
		buy();
		waitFor("ticket list", () -> currentFragment() instanceof TicketListFragment);
		assertEquals(1, storedTickets());
		// The coupon's 100 cents are used up entirely, with the ticket still stored, so the
		// remaining 180 came from the debit.
		assertEquals(0L, coupon(user));
		assertTrue(screenTexts().toString(), screenTexts().contains("Einzelfahrt Stadtgebiet Talbach 1 Erwachsener 2. Klasse"));
	}

	/** Turning the device recreates the screen: the second-method dialog, whose listeners are gone, closes. */
	@Test
	public void recreatedScreenClosesTheSecondMethodDialog() throws Exception {
		assertTrue("no second-method dialog", toSecondMethodDialog(newUser()) != null);
		controller.recreate();
		settle();
		assertTrue(((androidx.fragment.app.FragmentActivity) controller.get()).getSupportFragmentManager().findFragmentByTag(AddPaymentDialog.class.getName()) == null);
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof PaymentSelectionFragment);
	}

	@Test
	public void splitPaymentRefusedStoresNoTicketAndKeepsTheCoupon() throws Exception {
		String user = toSplitPayment();
		buy();
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt)."));
		assertTrue(currentFragment() instanceof PaymentSelectionFragment);
		assertEquals(0, storedTickets());
		// A refused split leaves the coupon at its full 100 cents, so no part of the coupon is
		// kept by the server.
		assertEquals(100L, coupon(user));
	}

	/** Buys the ticket on the payment screen with this method and coupon flag, as the screen does; whether the server took it. */
	private boolean purchase(PaymentMethod method, boolean withCoupon, PayPalNonceData paypal) throws Exception {
		// Reads the screen's selectedOption so the purchase uses the ticket option the user picked
		// there.
		PaymentSelectionFragment screen = (PaymentSelectionFragment) currentFragment();
		boolean[] done = new boolean[1];
		PaymentHelper.INSTANCE.purchaseTicket(new de.norlalin.htd.android.lib.network.DownloadCallback() {
			public void onResult(String result) { done[0] = true; }
			public void onProgress(String message) { }
			public void hideProgress() { }
		}, ConnectorRouter.getSelection(), screen.selectedOption, method, "1234", withCoupon, paypal);
		// The callback sets done in onResult, and the wait blocks until then; the error slot is
		// read only afterwards, and null counts as the server taking the purchase.
		waitFor("purchase", () -> done[0]);
		return ProcessDataHandler.takeErrorResponse() == null;
	}

	/** The split rule: the coupon flag takes the coupon first for LogPay and PayPal only; a Monheim pass pays in full. */
	@Test
	public void couponFlagSplitsLogpayAndPaypalOnly() throws Exception {
		String user = newUser();
		String pass = server.addPaymentMethod(user, "MHP");
		toMainMenu();
		signIn(user, "1234", "home");
		toPaymentScreen();
		server.setPaying(true);
		setCoupon(user, 100);
		javax.xml.parsers.DocumentBuilder xml = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Each method is built from a small XML element; the Monheim one uses the id returned when
		// the pass was added above.
		PaymentMethod paypal = new PaymentMethod(xml.parse(new org.xml.sax.InputSource(new java.io.StringReader(
				"<paymentMethod><id>PP1</id><paymentSystem>PAYPAL</paymentSystem></paymentMethod>"))).getDocumentElement());
		PaymentMethod monheim = new PaymentMethod(xml.parse(new org.xml.sax.InputSource(new java.io.StringReader(
				"<paymentMethod><id>" + pass + "</id><paymentSystem>MONHEIM_PASS</paymentSystem></paymentMethod>"))).getDocumentElement());
		// PayPal without the flag, and the Monheim pass with it, both leave the 100 cents; only
		// PayPal with the flag uses them up.
		assertTrue(purchase(paypal, false, new PayPalNonceData("nonce-1", null)));
		assertEquals(100L, coupon(user));
		assertTrue(purchase(monheim, true, null));
		assertEquals(100L, coupon(user));
		assertTrue(purchase(paypal, true, new PayPalNonceData("nonce-2", null)));
		assertEquals(0L, coupon(user));
	}
}
