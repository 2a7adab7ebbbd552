package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

/** B13: the single-screen purchase shows the chosen ticket and asks the server for its price. */
public class ProductReadyFragmentTest extends PurchaseTestBase {

	@Test
	public void chosenTicketIsShownWithItsPriceAndCanBeBought() throws Exception {
		toMainMenu();
		clickText("Ticket kaufen");
		for (String c : new String[]{"Tageskarte", "Stadtgebiet Talbach", "Erwachsener"}) {
			clickText(c);
		}
		waitFor("payment screen", () -> currentFragment() instanceof PaymentSelectionFragment);
		((HTDActivity) controller.get()).navigateToId(R.id.htd_frag_mobilepayment_purchase_btn, null);
		settle();
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof ProductReadyFragment);
		ProductReadyFragment ready = (ProductReadyFragment) currentFragment();
		assertTrue(ready.headerView.getText().toString(), ready.headerView.getText().toString().contains("24 Stunden"));
		waitFor("price", () -> ready.ticketPriceView.getText().toString().contains("7,20 EUR"));
		assertTrue(ready.totalPriceView.getText().toString().contains("7,20 EUR"));
		assertTrue(ready.buyButton.isEnabled());
	}
}
