/*
 * Tests the check-in purchase flow, starting from a device near Hauptbahnhof. The tests cover a
 * successful check-in, the terms that are asked for only once, and a slide with no payment method,
 * which leaves no progress dialog. Passenger counts go from the counters into the summary and the
 * ticket, and zero passengers is refused. Two refused reservations are checked: a declined
 * payment, and an order that is already active because reserveElsewhere posted it to the server
 * directly with the user's token. press clicks one button inside a counter's view.
 */
package de.norlalin.htd.android.lib.cibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.util.AppPrefs;

public class CiboPurchaseTest extends CiboTestBase {

	@Test
	public void checkInAtANearbyStopShowsTheTicket() throws Exception {
		// Each test signs in with its own phone number.
		startAtHauptbahnhof("015200000001");
		checkInAt("Hauptbahnhof");
		assertTrue(screenTexts().containsAll(java.util.List.of("Hauptbahnhof", "1 Erwachsener", "2. Klasse")));
		// The stored flag and the manager must agree that a trip is running.
		assertTrue(AppPrefs.isCheckedIn());
		assertTrue(CheckInManager.INSTANCE.isCheckedIn());
	}

	@Test
	public void termsMustBeAcceptedOnceBeforeCheckIn() throws Exception {
		startAtHauptbahnhof("015200000002");
		tap("Check-in starten");
		// Declining the terms leaves the user on product selection, and nothing is stored.
		answerAgb(false);
		assertTrue(currentFragment() instanceof ProductSelectionFragment);
		assertFalse(AppPrefs.isCiboAgbConfirmed());
		tap("Check-in starten");
		answerAgb(true);
		assertTrue(currentFragment() instanceof CiboPurchaseFragment);
		clickText("Kaufen");
		tap("Check-in starten");
		assertTrue(currentFragment() instanceof CiboPurchaseFragment);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The latest dialog may still be the earlier terms dialog, so the test checks only that no
		// dialog with the terms text is showing.
		assertFalse("no second terms dialog", dialog.isShowing() && lastDialogTexts().contains("Ich akzeptiere die Bedingungen."));
	}

	/** Without a payment method the slide sends nothing, and no progress stays up. */
	@Test
	public void slidingWithoutAPaymentMethodLeavesNoProgress() throws Exception {
		// The null second argument starts the user without a payment method.
		startAtHauptbahnhof("015200000006", null);
		tap("Check-in starten");
		answerAgb(true);
		pickStop("Hauptbahnhof");
		slide();
		// The progress dialog may never have been created, so null counts as passing.
		android.app.Dialog progress = ((de.norlalin.htd.android.lib.BaseFragment) currentFragment()).progressDialog;
		assertTrue(progress == null || !progress.isShowing());
		assertFalse(CheckInManager.INSTANCE.isCheckedIn());
	}

	private void press(int counter, int button) throws Exception {
		// The counters share the button ids, so the button is looked up inside the given counter's
		// view.
		currentFragment().requireView().findViewById(counter).findViewById(button).performClick();
		settle();
	}

	@Test
	public void passengerCountsReachSummaryAndTicketAndNoPassengerIsRefused() throws Exception {
		startAtHauptbahnhof("015200000003");
		// With paying on, the server accepts the payment, so the only refusal left is the one for
		// zero passengers.
		server.setPaying(true);
		tap("Check-in starten");
		answerAgb(true);
		pickStop("Hauptbahnhof");
		// No passenger: the check-in is refused, the reserved order is given up again.
		press(R.id.adult_counter, R.id.dec_button);
		slide();
		assertTrue(currentFragment() instanceof CiboPurchaseFragment);
		assertFalse(CheckInManager.INSTANCE.isCheckedIn());
		assertTrue(lastDialogTexts().toString(), lastDialogTexts().contains("No passengers"));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		press(R.id.adult_counter, R.id.inc_button);
		press(R.id.adult_counter, R.id.inc_button);
		press(R.id.child_counter, R.id.inc_button);
		press(R.id.bike_counter, R.id.inc_button);
		// One adult is left from the start, two increments make 2 adults, and the child and bike
		// counters go from 0 to 1 each.
		assertTrue(screenTexts().contains("Reisende: 2 Erwachsene, 1 Kind, 1 Fahrrad\nKlasse: Nein"));
		slide();
		waitFor("ticket", () -> currentFragment() instanceof TicketFragment);
		assertTrue(screenTexts().toString(), screenTexts().contains("2 Erwachsene, 1 Kind, 1 Fahrrad"));
		// The adult count also reaches the check-in data held by the manager.
		assertEquals(2, CheckInManager.INSTANCE.getController().getCurrentCheckInData().getNumAdults());
	}

	/** The same user reserves on another device: the stand-in then holds an active order. */
	private static void reserveElsewhere() throws Exception {
		// The request goes straight to the check-in host, bypassing the app, as a second device
		// would.
		HttpURLConnection c = (HttpURLConnection) new URL(de.norlalin.htd.android.lib.api.ServerUrls.CiboUrls.getCiboHost() + "/api/v1/orders/reserve").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The user's own authorization header makes the server file the order under this same
		// user.
		c.setRequestProperty("Authorization", AppPrefs.getStoredToken().getAuthorizationHeader());
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write("{\"checkInPayload\":{\"StopId\":\"de:05111:90002\"},\"paymentMethod\":{\"type\":\"HTD\"}}".getBytes(StandardCharsets.UTF_8));
		// A 200 means the order is reserved, so the app's next reservation meets an active trip.
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void refusedReservationsShowTheirMessage() throws Exception {
		startAtHauptbahnhof("015200000004");
		tap("Check-in starten");
		answerAgb(true);
		pickStop("Hauptbahnhof");
		// Paying is still off here, so the server declines the payment.
		slide();
		assertTrue(lastDialogTexts().toString(), lastDialogTexts().contains("Die Zahlung wurde abgelehnt."));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		server.setPaying(true);
		reserveElsewhere();
		// Paying is now on, so the only reason left for refusal is the order reserved elsewhere.
		slide();
		assertTrue(lastDialogTexts().toString(), lastDialogTexts().contains("Es ist bereits eine Fahrt aktiv."));
		assertFalse(CheckInManager.INSTANCE.isCheckedIn());
	}
}
