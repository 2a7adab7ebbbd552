/*
 * Seeds the demo user's coupon balance on the server with 730 cents and logs in at region 54. It
 * opens the credit screen and expects the value field to read exactly 7,30 EUR, with a decimal
 * comma and the currency after the amount.
 */
package de.norlalin.htd.android.lib.coupons;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;

public class CouponCreditTest extends ServiceJobsTestBase {

	@Test
	public void showsTheBalanceTheServerKeeps() throws Exception {
		setUserField(DEMO, "couponCents", 730L);
		loggedInAt54();
		drawer("Gutscheine");
		clickText("Gutscheinguthaben");
		waitShows("EUR");
		assertEquals("7,30 EUR", ((TextView) currentFragment().requireView().findViewById(R.id.coupon_credit_value)).getText().toString());
	}
}
