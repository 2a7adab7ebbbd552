/*
 * Drives the direct card purchase screen from start to finish. openCardScreen asks the server for
 * a ticket price, opens the direct purchase list through the navigator, picks the card entry
 * labelled pay_credicard_3d, and fills every field of the form. Each test then sets the server's
 * paying flag or leaves it unset, submits, and waits for one of these outcomes: the ticket list, a
 * stored ticket, a refilled form, or a given error. submitError clicks submit and reads the card
 * error label, so each check on number, expiry or terms needs the rest of the form to stay valid.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

/** Direct card purchase, opened as the navigator's own target btn_direktkauf (nothing calls it). */
public class DirectPurchaseCardFragmentTest extends AccountJobsBase {

	/** Types key by key, as the watchers see a user's input. */
	private void keys(int id, String text) {
		// Clearing the field and then appending one character at a time makes any text watcher on
		// it fire on each keystroke, so formatting such as the card number's spaces or the expiry
		// slash is applied as it is for typed input.
		EditText field = controller.get().findViewById(id);
		field.setText("");
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
		}
	}

	/**
	 * Reads what the view shows now, after any watcher has reformatted it.
	 */
	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	/** A user (logged in, or a new buyer) with a priced ticket opens the card screen from the direct-purchase list. */
	private void openCardScreen(String msisdn, boolean known) throws Exception {
		// A known user is added to the server and logged in before the price request; a new buyer
		// skips this step, so the purchase itself has to register them.
		startInRegion();
		if (known) {
			server.addUser(msisdn, "1234");
			login(msisdn, "1234");
		}
		// The price request is launched directly with the main menu as its session; the card
		// screen needs the price info this stores in ProcessDataHandler, which the wait below
		// checks for.
		RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder().setSession((MainMenuFragment) currentFragment())
				.setProcessName("generic.PreisAuskunftProzess").setPayload("<fbe><ts>70</ts></fbe>")
				.setClientId(CredentialStore.getStoredPin()).build());
		waitFor("price", () -> ProcessDataHandler.getPriceInfo() != null);
		// The direct purchase list is opened by its id through the navigator, not by a tap.
		navigator().navigateToId(R.string.btn_direktkauf, null);
		settle();
		clickText(controller.get().getString(R.string.pay_credicard_3d));
		assertTrue(currentFragment() instanceof DirectPurchaseCardFragment);
		// Mobile number, card number and expiry go through keys so their watchers run; owner, CVC
		// and the terms box are set directly.
		keys(R.id.inputMob, msisdn);
		((EditText) controller.get().findViewById(R.id.edit_card_owner)).setText("Erika Beispiel");
		keys(R.id.edit_card_number, "4111111111111111");
		keys(R.id.edit_expiry_date, "1230");
		((EditText) controller.get().findViewById(R.id.edit_cvc)).setText("123");
		((CheckBox) controller.get().findViewById(R.id.chkAGBDS)).setChecked(true);
	}

	/**
	 * Returns the card error label's text, or an empty string when the label is hidden, so "no
	 * card error" can be told apart from any message.
	 */
	private String submitError() throws InterruptedException {
		controller.get().findViewById(R.id.btn_Submit).performClick();
		settle();
		return controller.get().findViewById(R.id.card_error).isShown() ? text(R.id.card_error) : "";
	}

	@Test
	public void paidCardPurchaseRegistersANewBuyerAndBuysTheTicket() throws Exception {
		openCardScreen("015199990004", false);
		// The paying flag is set only after the form is filled; cardNumberExpiryAndTermsAreChecked
		// never sets it and expects a refusal.
		server.setPaying(true);
		controller.get().findViewById(R.id.btn_Submit).performClick();
		waitFor("bought tickets", () -> currentFragment() instanceof TicketListFragment);
		// One stored ticket shows that the purchase reached the local database, not only the list
		// screen.
		waitFor("ticket stored", () -> de.norlalin.htd.android.lib.database.HandyTicketDatabase.getInstance(controller.get()).getAllTickets().size() == 1);
	}

	@Test
	public void paidCardPurchaseByAKnownBuyerBuysTheTicket() throws Exception {
		openCardScreen("015199990006", true);
		server.setPaying(true);
		controller.get().findViewById(R.id.btn_Submit).performClick();
		waitFor("ticket stored", () -> de.norlalin.htd.android.lib.database.HandyTicketDatabase.getInstance(controller.get()).getAllTickets().size() == 1);
	}

	@Test
	public void dataSavedOnTheDeviceFillTheFormAgain() throws Exception {
		// With save-on-device checked, the purchase keeps the mobile number and card details, and
		// the second opening of the screen must show them again.
		openCardScreen("015199990009", true);
		((CheckBox) controller.get().findViewById(R.id.chk_SaveOnDevice)).setChecked(true);
		server.setPaying(true);
		controller.get().findViewById(R.id.btn_Submit).performClick();
		waitFor("bought tickets", () -> currentFragment() instanceof TicketListFragment);
		// The screen is reopened the same way as in openCardScreen but without typing, so the
		// values asserted below can only come from the saved data.
		navigator().navigateToId(R.string.btn_direktkauf, null);
		settle();
		clickText(controller.get().getString(R.string.pay_credicard_3d));
		assertTrue(currentFragment() instanceof DirectPurchaseCardFragment);
		assertEquals("015199990009", text(R.id.inputMob));
		// The card number comes back in grouped form, as the watcher shows it.
		assertEquals("4111 1111 1111 1111", text(R.id.edit_card_number));
	}

	@Test
	public void cardNumberExpiryAndTermsAreChecked() throws Exception {
		openCardScreen("015199990005", true);
		// Typing 1230 gives 12/30, because the watcher inserted the slash after the month; the
		// card number shows a space after every four digits, and with the spaces removed it equals
		// the typed digits.
		assertEquals("12/30", text(R.id.edit_expiry_date));
		assertEquals("4111111111111111", text(R.id.edit_card_number).replace(" ", ""));
		assertEquals("4111 1111 1111 1111", text(R.id.edit_card_number));
		// a mistyped digit fails the checksum, a 14-digit number its length
		keys(R.id.edit_card_number, "4111111111111112");
		assertEquals(controller.get().getString(R.string.lbl_info_KKNr), submitError());
		keys(R.id.edit_card_number, "41111111111111");
		assertEquals(controller.get().getString(R.string.lbl_info_KKNr), submitError());
		// This 15-digit number passes, since the next submits fail only on the expiry date and the
		// terms.
		keys(R.id.edit_card_number, "378282246310005");
		// last month has run out, this month still counts, a bad month is no date
		java.util.Calendar last = java.util.Calendar.getInstance();
		// One month back from today, formatted as MM/yy, is an expired date and gets
		// err_reg_kk_datum.
		last.add(java.util.Calendar.MONTH, -1);
		((EditText) controller.get().findViewById(R.id.edit_expiry_date)).setText(new java.text.SimpleDateFormat("MM/yy").format(last.getTime()));
		assertEquals(controller.get().getString(R.string.err_reg_kk_datum), submitError());
		((EditText) controller.get().findViewById(R.id.edit_expiry_date)).setText(new java.text.SimpleDateFormat("MM/yyyy").format(new java.util.Date()));
		((CheckBox) controller.get().findViewById(R.id.chkAGBDS)).setChecked(false);
		// The current month in MM/yyyy passes the date check, so with the terms box cleared the
		// card error stays hidden and only terms_error shows.
		assertEquals("", submitError());
		assertTrue(controller.get().findViewById(R.id.terms_error).isShown());
		((EditText) controller.get().findViewById(R.id.edit_expiry_date)).setText("1/2030");
		// A one-digit month such as 1/2030 is not read as a date and gives invalid_data instead.
		assertEquals(controller.get().getString(R.string.invalid_data), submitError());
		// unpaid: the card is refused and nothing is bought
		((EditText) controller.get().findViewById(R.id.edit_expiry_date)).setText("12/30");
		((CheckBox) controller.get().findViewById(R.id.chkAGBDS)).setChecked(true);
		// With every field valid again and paying never set, this submit reaches the server; its
		// returned text is ignored.
		submitError();
		waitFor("refusal", () -> ProcessDataHandler.getDirectPaymentResponse() != null);
		// The refusal comes back with response code 12, and the screen stays on the card form.
		assertEquals(12, ProcessDataHandler.getDirectPaymentResponse().getResponseCode());
		assertTrue(currentFragment() instanceof DirectPurchaseCardFragment);
	}
}
