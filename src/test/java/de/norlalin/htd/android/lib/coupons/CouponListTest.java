/*
 * Seeds two coupons, one owned by the demo user and one by another number. It checks that "Meine
 * Gutscheine" lists only the user's own, then cashes that one in from its details screen and
 * expects its 1500 cents on the user's balance.
 */
package de.norlalin.htd.android.lib.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;

public class CouponListTest extends ServiceJobsTestBase {

	@Test
	public void listsMyCouponsAndCashesOneInFromItsDetails() throws Exception {
		serverCoupon("MINE-0002-BBBB", 1500, DEMO);
		serverCoupon("OTHR-0003-CCCC", 900, "017099999999");
		loggedInAt54();
		drawer("Gutscheine");
		clickText("Meine Gutscheine");
		waitShows("15,00 EUR");
		// 9,00 would be the other number's 900-cent coupon, which must not appear.
		assertTrue(!screenTexts().toString().contains("9,00"));
		clickText("15,00 EUR");
		assertTrue(currentFragment() instanceof CouponDetailsFragment);
		clickId(R.id.btn_cash_in);
		waitShows("Gutschein eingelöst");
		assertEquals(1500L, userField(DEMO, "couponCents"));
	}
}
