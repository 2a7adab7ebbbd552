/*
 * Drives the abo menu against the test server's user record. Each test seeds the record's abo
 * status with setUserField, opens the menu through toAboMenu and checks which rows are enabled for
 * that status. orderAbo walks the order screens and the payment screen, first with the server
 * refusing payment and then paying. showsAboTicket opens the abo ticket from the menu row and
 * checks the template loaded into its WebView. Status and ticket id are read back from the same
 * record with userField, so server state and screens are compared step by step.
 */
package de.norlalin.htd.android.lib.wswabo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketDetailFragment;
import de.norlalin.htd.android.lib.TicketListFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.pauswahl.PaymentSelectionFragment;
import de.norlalin.htd.android.lib.util.DateUtil;

/** New abo, its ticket and the change of a running abo, from the WSW abo menu. */
public class AboNewTest extends ServiceJobsTestBase {

	/**
	 * rows is compared as one string with enabledRows(), in the form "Neues Abo|Abo übertragen|".
	 */
	private void toAboMenu(String status, String rows) throws Exception {
		// Each test registers its LogPay customer anew.
		((java.util.List<?>) userField(DEMO, "methods")).clear();
		setUserField(DEMO, "logpayCustomer", false);
		setUserField(DEMO, "aboStatus", status);
		setUserField(DEMO, "aboType", "Ticket1000 Abo");
		// An empty ticket id means there is no abo ticket yet; the change test later asserts that
		// it is no longer empty.
		setUserField(DEMO, "aboTicketId", "");
		loggedInAt54();
		registerLogpayCustomer();
		drawer("Abo");
		waitForScreen(AboMenuFragment.class);
		waitFor("status " + rows, () -> enabledRows().equals(rows));
	}

	/** The order steps: area, first start month, the payment screen; refused while unpaid, then bought. */
	private void orderAbo(String area) throws Exception {
		waitForScreen(AboStartFragment.class);
		clickId(R.id.button_next);
		waitForScreen(AboTicketAreaFragment.class);
		clickText(area);
		clickId(R.id.button_next);
		waitForScreen(AboTicketDateFragment.class);
		((ViewGroup) currentFragment().requireView().findViewById(R.id.items_list)).getChildAt(0).performClick();
		settle();
		clickId(R.id.button_next);
		waitForScreen(PaymentSelectionFragment.class);
		waitFor("price", () -> screenTexts().toString().contains("Preis: "));
		// The start month chosen is the one the server prices.
		assertTrue(screenTexts().toString(), screenTexts().contains("Gültig ab " + new AboTicketDateFragment().getMonthOptions().get(0).getTitle()));
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		// The first purchase must fail because the server does not pay yet; setPaying(true) then
		// lets the second tap through.
		waitShows("Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
		okDialog();
		server.setPaying(true);
		controller.get().findViewById(R.id.btn_Kaufen).performClick();
		settle();
		waitForScreen(TicketListFragment.class);
	}

	/** The menu's ticket row opens the abo ticket with its template. */
	private void showsAboTicket(String ticket) throws Exception {
		clickText("Meine Abo-Tickets");
		waitForScreen(TicketDetailFragment.class);
		assertEquals(ticket, currentFragment().requireArguments().getString("ticketID"));
		android.webkit.WebView web = currentFragment().requireView().findViewById(R.id.webView1);
		// The template is not there at once, so the test waits until the WebView's shadow records
		// a loadDataWithBaseURL call before reading the HTML.
		waitFor("template loaded", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Ticket1000 Abo") && html.contains("Preis: 59,00"));
	}

	@Test
	public void newAboIsBoughtAndItsTicketShownFromTheMenu() throws Exception {
		toAboMenu("NOT_ACTIVE", "Neues Abo|Abo übertragen|");
		clickText("Neues Abo");
		orderAbo("Stadtgebiet Talbach");
		assertEquals("ACTIVE", userField(DEMO, "aboStatus"));
		String ticket = (String) userField(DEMO, "aboTicketId");
		assertTrue(screenTexts().contains("Ticket1000 Abo Stadtgebiet Talbach 1 Erwachsener 2. Klasse"));
		// Running now, with its ticket: show, change or cancel it.
		drawer("Abo");
		waitFor("active", () -> enabledRows().equals("Meine Abo-Tickets|Abo ändern|Abo kündigen und beenden|"));
		showsAboTicket(ticket);
		// Not on this device (bought on another one): the menu loads it from the server.
		HandyTicketDatabase.getInstance(controller.get()).deleteAllTickets();
		drawer("Abo");
		waitFor("active", () -> enabledRows().equals("Meine Abo-Tickets|Abo ändern|Abo kündigen und beenden|"));
		showsAboTicket(ticket);
	}

	@Test
	public void changeIsRefusedWhenDisabledElseEndsTheAboAndOrdersANewOne() throws Exception {
		toAboMenu("CHANGE_DISABLED", "Abo ändern|Abo kündigen und beenden|");
		// The server's reason instead of the change flow.
		clickText("Abo ändern");
		// The click leaves the menu in place, and the refusal comes as a dialog.
		assertTrue(currentFragment() instanceof AboMenuFragment);
		waitShows("Ein Abo-Wechsel ist erst zum naechsten Monat moeglich.");
		okDialog();
		setUserField(DEMO, "aboStatus", "ACTIVE");
		drawer("Abo");
		waitFor("active", () -> enabledRows().equals("Abo ändern|Abo kündigen und beenden|"));
		clickText("Abo ändern");
		assertTrue(currentFragment() instanceof AboCancelFragment);
		assertTrue(screenTexts().contains("Kündigung für den Abo-Wechsel"));
		((CheckBox) currentFragment().requireView().findViewById(R.id.cb_accept_agb)).setChecked(true);
		clickText("Abo wechseln");
		orderAbo("Talbach und Birkenau");
		assertEquals("ACTIVE", userField(DEMO, "aboStatus"));
		assertTrue(screenTexts().contains("Ticket1000 Abo Talbach und Birkenau 1 Erwachsener 2. Klasse"));
		// The order made after the change ends with a ticket id stored at the server again.
		assertNotEquals("", userField(DEMO, "aboTicketId"));
	}

	@Test
	public void rejectedTransferIsExplainedAndNextMonthDisabledRefusesTheNearStart() throws Exception {
		setUserField(DEMO, "aboChipCard", "9876543210");
		toAboMenu("TRANSFER_REJECTED", "Neues Abo|Abo übertragen|");
		waitShows("Die Chipkarte 9876543210 konnte nicht uebertragen werden.");
		okDialog();
		clickText("Abo übertragen");
		assertTrue(currentFragment() instanceof AboTransferFragment);
		setUserField(DEMO, "aboStatus", "NEXT_MONTH_DISABLED");
		drawer("Abo");
		waitFor("next month disabled", () -> enabledRows().equals("Neues Abo|Abo übertragen|"));
		clickText("Neues Abo");
		// Which branch runs depends on today's date through DateUtil.isWithinTwoMonths, so each
		// run checks only one of the two outcomes.
		if (DateUtil.isWithinTwoMonths()) {
			// Late in the month: the order starts, with the month after next as the only start.
			clickId(R.id.button_next);
			clickText("Stadtgebiet Talbach");
			clickId(R.id.button_next);
			waitForScreen(AboTicketDateFragment.class);
			java.util.Calendar second = java.util.Calendar.getInstance();
			// The expected start is today plus two months, moved to the first day: from 25 March,
			// add gives 25 May and set gives 1 May.
			second.add(java.util.Calendar.MONTH, 2);
			second.set(java.util.Calendar.DAY_OF_MONTH, 1);
			assertEquals(1, ((ViewGroup) currentFragment().requireView().findViewById(R.id.items_list)).getChildCount());
			assertTrue(screenTexts().contains(DateUtil.formatDate(second)));
		} else {
			assertTrue(currentFragment() instanceof AboMenuFragment);
			waitShows("Ein neues Abo kann fruehestens zum uebernaechsten Monat beginnen.");
		}
	}
}
