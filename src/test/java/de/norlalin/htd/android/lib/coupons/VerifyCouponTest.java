/*
 * Seeds one 2000-cent coupon owned by another number and enters codes on the redeem screen. An
 * unknown code is refused. The seeded code typed in lower case is found and shown in upper case.
 * Cashing it in credits 2000 cents to the demo user. Checking the same code again is refused and
 * leaves the balance unchanged.
 */
package de.norlalin.htd.android.lib.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;

public class VerifyCouponTest extends ServiceJobsTestBase {

	/**
	 * Types a code and presses verify; the caller waits for the answer and its dialog.
	 */
	private void check(String code) throws Exception {
		((EditText) currentFragment().requireView().findViewById(R.id.edit_coupon_code)).setText(code);
		clickId(R.id.btn_verify);
	}

	@Test
	public void verifiesAndCashesInACodeOnlyOnce() throws Exception {
		serverCoupon("GIFT-0001-AAAA", 2000, "017099999999");
		loggedInAt54();
		drawer("Gutscheine");
		clickText("Gutscheincode einlösen");
		// An unknown code: the server's refusal is shown, nothing is cashed in.
		check("NOPE-0000-0000");
		waitShows("Der Gutscheincode ist ungueltig.");
		okDialog();
		check("gift-0001-aaaa");
		waitShows("GIFT-0001-AAAA");
		assertTrue(screenTexts().toString().contains("20,00"));
		clickId(R.id.btn_cash_in);
		waitShows("20,00 EUR");
		assertEquals(2000L, userField(DEMO, "couponCents"));
		// The same code a second time is refused at the check.
		okDialog();
		clickText("Gutscheincode einlösen");
		check("GIFT-0001-AAAA");
		waitShows("Der Gutschein wurde bereits eingeloest.");
		assertEquals(2000L, userField(DEMO, "couponCents"));
	}
}
