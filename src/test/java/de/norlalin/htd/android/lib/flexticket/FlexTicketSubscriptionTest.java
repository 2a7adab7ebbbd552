/*
 * Books, checks and cancels a flex subscription for the demo user through the flex menu. Whether a
 * ticket row is open is read from its alpha: 0.5 greyed, 1 open. The booking is refused once, then
 * paid, and the server's flexStatus goes from null to ACTIVE. The cancel question names the last
 * day of the current month: "no" leaves the status as it is and "yes" sets it to CANCELLED.
 */
package de.norlalin.htd.android.lib.flexticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketListFragment;

public class FlexTicketSubscriptionTest extends ServiceJobsTestBase {

	private void openFlexMenu() throws Exception {
		clickText("Kaufen");
		tapRow("Flex-Ticket");
		assertTrue(currentFragment() instanceof FlexTicketMenuFragment);
	}

	/**
	 * Alpha of the row showing this text. A text that no row shows ends in a NullPointerException.
	 */
	private float alphaOf(String row) {
		View v = findRow(controller.get().getWindow().getDecorView(), row);
		return v.getAlpha();
	}

	/**
	 * Depth-first search from the given view for a TextView whose text equals the given text,
	 * returning its parent as the row. The first match in child order wins; null means no match.
	 */
	private static View findRow(View view, String text) {
		if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
			return (View) view.getParent();
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = findRow(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void booksAndCancelsTheSubscription() throws Exception {
		givePaymentMethod(DEMO, "POSTDD");
		loggedInAt54();
		openFlexMenu();
		waitShows("Flex-Abo 25 buchen");
		// Without a subscription no flex ticket can be bought.
		assertEquals(0.5f, alphaOf("Flex 25 Einzelfahrt"), 0f);
		tapRow("Flex-Abo 25 buchen");
		assertTrue(currentFragment() instanceof FlexPurchaseFragment);
		waitShows("Preis: 9,90 EUR");
		waitShows("Lastschrift");
		clickId(R.id.btn_Kaufen);
		waitShows("Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
		okDialog();
		assertNull(userField(DEMO, "flexStatus"));
		server.setPaying(true);
		Thread.sleep(1100);
		clickId(R.id.btn_Kaufen);
		waitFor("my tickets", () -> currentFragment() instanceof TicketListFragment);
		assertEquals("ACTIVE", userField(DEMO, "flexStatus"));
		// Active: the booked product can be cancelled, only its own tickets are open.
		openFlexMenu();
		waitShows("Flex-Abo 25 kündigen");
		assertTrue(!screenTexts().contains("Flex-Abo 35 buchen"));
		assertEquals(1f, alphaOf("Flex 25 Einzelfahrt"), 0f);
		assertEquals(0.5f, alphaOf("Flex 35 Einzelfahrt"), 0f);
		// The cancel question names the month's end; "no" keeps the subscription, "yes" cancels it.
		tapRow("Flex-Abo 25 kündigen");
		java.util.Calendar end = java.util.Calendar.getInstance();
		end.set(java.util.Calendar.DAY_OF_MONTH, end.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
		// Last day of the current month, from getActualMaximum, so day 28, 29, 30 or 31, formatted
		// dd.MM.yyyy in the default locale.
		String monthEnd = new java.text.SimpleDateFormat("dd.MM.yyyy").format(end.getTime());
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Ihr Flex-Ticket wird gekündigt zum " + monthEnd));
		cancelDialog();
		assertEquals("ACTIVE", userField(DEMO, "flexStatus"));
		tapRow("Flex-Abo 25 kündigen");
		okDialog();
		waitShows("Gekündigt zum " + monthEnd);
		assertEquals("CANCELLED", userField(DEMO, "flexStatus"));
		// The row is found by a text built from the server's flexEnd value, so that value must
		// match the date the screen shows. The cancelled product's row is greyed.
		assertEquals(0.5f, alphaOf("Gekündigt zum " + userField(DEMO, "flexEnd")), 0f);
	}
}
