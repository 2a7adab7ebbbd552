/*
 * Drives the coupon purchase for the logged-in demo user through the amount screen and the
 * purchase screen with a stored direct-debit method. A first payment is refused and a second is
 * accepted, and the test checks the receipt dialog and its share chooser. A second test checks
 * that the amount is held between 1 and 50 euros. The helpers open the amount screen and type
 * digits into it.
 */
package de.norlalin.htd.android.lib.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.activity.CopyToClipboardActivity;

public class PurchaseCouponTest extends ServiceJobsTestBase {

	/**
	 * Appends the digits one at a time and settles after each, so the field reacts to every
	 * keystroke as to typing. It returns the text the field then shows: for "1250" on an empty
	 * field, 12,50.
	 */
	private String type(String digits) throws Exception {
		EditText value = currentFragment().requireView().findViewById(R.id.acv_coupon_value);
		for (char c : digits.toCharArray()) {
			value.getText().append(c);
			settle();
		}
		return value.getText().toString();
	}

	private void openAmountScreen() throws Exception {
		loggedInAt54();
		drawer("Gutscheine");
		clickText("Gutschein kaufen");
		assertTrue(currentFragment() instanceof AddCouponValueFragment);
	}

	@Test
	public void buysACouponWithTheStoredPaymentMethod() throws Exception {
		givePaymentMethod(DEMO, "POSTDD");
		openAmountScreen();
		assertEquals("12,50", type("1250"));
		clickId(R.id.acv_buy_coupon);
		assertTrue(currentFragment() instanceof PurchaseCouponFragment);
		waitShows("Lastschrift");
		// Keeps the conditions text from before the purchase, to compare its final valid-until
		// date with the receipt later. If no such text is found, it stays empty and the later
		// endsWith check fails.
		String conditions = screenTexts().stream().filter(t -> t.startsWith("Der Gutschein ist bei")).findFirst().orElse("");
		// Unpaid at the stand-in: the refusal is shown and no coupon exists.
		clickId(R.id.btn_Kaufen);
		waitShows("Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
		okDialog();
		server.setPaying(true);
		Thread.sleep(1100);
		clickId(R.id.btn_Kaufen);
		waitShows("Vielen Dank fuer Ihren Gutscheinkauf.");
		String shown = dialogTexts().toString();
		assertTrue(shown, shown.contains("Wert: 12,50 EUR") && shown.contains("Gültig bei: Verkehrsverbund Talbach"));
		// the coupon is valid to the date its conditions named
		assertTrue(conditions + " / " + shown, conditions.endsWith("gültig bis " + shown.replaceAll("(?s).*Gültig bis: ([0-9.]+).*", "$1") + "."));
		// The same technique takes the code, made of hex digits and dashes, after "Gutscheincode:
		// ".
		String code = shown.replaceAll("(?s).*Gutscheincode: ([0-9A-F-]+).*", "$1");
		// Sharing offers the copy entry with the bought code.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		// The neutral button starts a chooser intent, read here as the next activity the shadow
		// saw started.
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		// The extra is cast to Intent[], and the first entry must open CopyToClipboardActivity and
		// carry the code just bought.
		Intent copy = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).clone())[0];
		assertEquals(CopyToClipboardActivity.class.getName(), copy.getComponent().getClassName());
		assertEquals(code, copy.getStringExtra(CopyToClipboardActivity.EXTRA_CODE));
	}

	@Test
	public void amountStaysBetweenOneAndFiftyEuros() throws Exception {
		openAmountScreen();
		// Two digits give 99 cents, below the minimum, so the buy button keeps the user on the
		// amount screen with a dialog.
		assertEquals("0,99", type("99"));
		clickId(R.id.acv_buy_coupon);
		// Below 1 €: refused on the spot.
		assertTrue(currentFragment() instanceof AddCouponValueFragment);
		assertTrue(dialogTexts().size() > 0);
		okDialog();
		// Above 50 €: the field holds 50,00, also when a fifth digit is typed.
		assertEquals("9,99", type("9"));
		assertEquals("50,00", type("9"));
		assertEquals("50,00", type("1"));
		clickId(R.id.acv_buy_coupon);
		// The capped amount is accepted and carried to the purchase screen.
		assertTrue(currentFragment() instanceof PurchaseCouponFragment);
		waitShows("50,00");
	}
}
