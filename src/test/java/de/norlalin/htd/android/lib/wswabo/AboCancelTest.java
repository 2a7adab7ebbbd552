package de.norlalin.htd.android.lib.wswabo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;

public class AboCancelTest extends ServiceJobsTestBase {

	@Test
	public void activeAboIsCancelledAfterAcceptingTheTerms() throws Exception {
		// The user holds a running abo contract at the server.
		setUserField(DEMO, "aboStatus", "ACTIVE");
		setUserField(DEMO, "aboType", "Ticket1000");
		loggedInAt54();
		registerLogpayCustomer();
		drawer("Abo");
		waitForScreen(AboMenuFragment.class);
		// Running: change or cancel it; no second abo, no transfer (and no ticket on this device).
		waitFor("status", () -> enabledRows().equals("Abo ändern|Abo kündigen und beenden|"));
		clickText("Abo kündigen und beenden");
		assertTrue(currentFragment() instanceof AboCancelFragment);
		assertTrue(screenTexts().contains("Ticket1000"));
		assertFalse(currentFragment().requireView().findViewById(R.id.btn_terminate).isEnabled());
		((CheckBox) currentFragment().requireView().findViewById(R.id.cb_accept_agb)).setChecked(true);
		clickId(R.id.btn_terminate);
		waitFor("cancelled", () -> { try { return "CANCELLED".equals(userField(DEMO, "aboStatus")); } catch (Exception e) { return false; } });
		waitFor("confirmation", () -> !dialogTexts().isEmpty());
		okDialog();
		// Cancelled: a new abo or a transfer again, no change or second cancel.
		drawer("Abo");
		waitFor("status", () -> enabledRows().equals("Neues Abo|Abo übertragen|"));
	}
}
