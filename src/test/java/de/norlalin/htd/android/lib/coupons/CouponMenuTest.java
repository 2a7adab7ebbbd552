/*
 * Opens the coupon entry of the drawer twice. Without a login, the web login page comes first and
 * leads back to the main menu rather than to the coupons. Once logged in, the same entry opens the
 * coupon menu with its four entries and no dialog, and the balance entry leads to the credit
 * screen.
 */
package de.norlalin.htd.android.lib.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment;

public class CouponMenuTest extends ServiceJobsTestBase {

	@Test
	public void drawerOpensCouponMenuOnceLoggedIn() throws Exception {
		startIn("Verkehrsverbund Talbach");
		drawer("Gutscheine");
		// Not logged in: the menu gives way to the login page; after it the user is back at the start.
		assertTrue(currentFragment() instanceof LoginWebFragment);
		logInOnWebPage(DEMO, "1234");
		assertTrue(currentFragment() instanceof MainMenuFragment);
		drawer("Gutscheine");
		assertTrue(currentFragment() instanceof CouponMenuFragment);
		assertTrue(screenTexts().containsAll(Arrays.asList("Gutschein kaufen", "Gutscheincode einlösen", "Meine Gutscheine", "Gutscheinguthaben")));
		assertTrue(dialogTexts().isEmpty());
		clickText("Gutscheinguthaben");
		// Compares the exact class, not instanceof, so a subclass of the credit screen would fail
		// here.
		assertEquals(CouponCreditFragment.class, currentFragment().getClass());
	}
}
