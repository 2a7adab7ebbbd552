package de.norlalin.htd.android.lib.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import de.norlalin.htd.android.lib.JobsETestBase;
import de.norlalin.htd.android.lib.R;

public class PurchaseCouponTest extends JobsETestBase {

	private void type(String digits) throws Exception {
		EditText value = currentFragment().requireView().findViewById(R.id.acv_coupon_value);
		for (char c : digits.toCharArray()) {
			value.getText().append(c);
			settle();
		}
	}

	@Test
	public void buysACouponWithTheStoredPaymentMethod() throws Exception {
		givePaymentMethod(DEMO, "POSTDD");
		loggedInAt54();
		drawer("Gutscheine");
		clickText("Gutschein kaufen");
		type("1250");
		assertEquals("12,50", ((EditText) currentFragment().requireView().findViewById(R.id.acv_coupon_value)).getText().toString());
		clickId(R.id.acv_buy_coupon);
		assertTrue(currentFragment() instanceof PurchaseCouponFragment);
		waitShows("Lastschrift");
		System.out.println("SCREEN " + screenTexts());
		clickId(R.id.btn_Kaufen);
		waitFor("refusal", () -> !dialogTexts().isEmpty());
		System.out.println("DIALOG " + dialogTexts());
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		settle();
		server.setPaying(true);
		Thread.sleep(1100);
		clickId(R.id.btn_Kaufen);
		waitFor("coupon dialog", () -> dialogTexts().toString().contains("12,50"));
		System.out.println("DIALOG " + dialogTexts());
	}
}
