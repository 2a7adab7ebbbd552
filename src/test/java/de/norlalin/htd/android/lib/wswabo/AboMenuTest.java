package de.norlalin.htd.android.lib.wswabo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;

public class AboMenuTest extends ServiceJobsTestBase {

	@Test
	public void statusDecidesTheRowsAndATransferIsRequested() throws Exception {
		loggedInAt54();
		registerLogpayCustomer();
		// back in the app after leaving it: its background requests keep the registration
		controller.pause().resume();
		settle();
		drawer("Abo");
		waitForScreen(AboMenuFragment.class);
		// No contract yet: a new abo or a transfer, nothing to show, change or cancel.
		waitFor("status", () -> enabledRows().equals("Neues Abo|Abo übertragen|"));
		clickText("Abo übertragen");
		assertTrue(currentFragment() instanceof AboTransferFragment);
		clickId(R.id.btn_abo_subs_accept);
		assertTrue(currentFragment() instanceof AboChipCardFragment);
		android.widget.EditText card = currentFragment().requireView().findViewById(R.id.abo_chip_cart_input);
		// Too short: refused before any request.
		card.setText("1234");
		clickId(R.id.abo_chip_cart_send);
		assertEquals("NOT_ACTIVE", userField(DEMO, "aboStatus"));
		card.setText("9876543210");
		clickId(R.id.abo_chip_cart_send);
		waitForScreen(AboTransferResultFragment.class);
		assertEquals("TRANSFER_REQUESTED", userField(DEMO, "aboStatus"));
		assertEquals("9876543210", userField(DEMO, "aboChipCard"));
		// While the transfer is pending only its row is open, and it shows the pending screen.
		drawer("Abo");
		waitFor("pending status", () -> enabledRows().equals("Abo übertragen|"));
		clickText("Abo übertragen");
		assertTrue(currentFragment() instanceof AboTransferPendingFragment);
	}
}
