package de.norlalin.htd.android.lib.wswabo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

import de.norlalin.htd.android.lib.JobsETestBase;
import de.norlalin.htd.android.lib.R;

public class AboMenuTest extends JobsETestBase {

	private String enabledRows() {
		ListView list = currentFragment().requireView().findViewById(R.id.main_listview);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().isEnabled(i)) {
				b.append(list.getAdapter().getItem(i)).append('|');
			}
		}
		return b.toString();
	}

	private static android.webkit.WebView findWeb(android.view.View v) {
		if (v instanceof android.webkit.WebView) {
			return (android.webkit.WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView w = findWeb(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void statusDecidesTheRowsAndATransferIsRequested() throws Exception {
		loggedInAt54();
		// The abo needs a registered LogPay customer: the user adds a direct debit in the settings.
		drawer("Einstellungen");
		clickText("Zahlungsmittel");
		clickText("Zahlungsmittel hinzufügen");
		clickText("Lastschrift");
		waitForScreen(de.norlalin.htd.android.lib.PaymentWebViewFragment.class);
		android.webkit.WebView web = findWeb(currentFragment().requireView());
		String page = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
		String saved = page.substring(0, page.indexOf("/logpay/")) + "/confirm?kundeId=" + page.replaceAll(".*kundeId=([^&]+).*", "$1");
		org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, saved);
		settle();
		// Checked again on the next visit of the add screen, the customer now counts as registered.
		clickText("Zahlungsmittel hinzufügen");
		clickText("Kreditkarte");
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
