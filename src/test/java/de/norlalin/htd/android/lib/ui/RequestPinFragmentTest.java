/*
 * Covers the mobile-payment sign-up path, started through PaymentRouter with the
 * DIRECT_PAYMENT_MNO method: number check, PIN request, PIN login. An unknown number moves to the
 * PIN request with the number carried over, and then to the login screen. There the PIN read from
 * the test server completes the login, seen as REG_MOB becoming non-empty. The error test covers
 * the local empty-number check, a registered number going straight to login, and a too-short
 * number refused by the PIN request.
 */
package de.norlalin.htd.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import de.norlalin.htd.android.lib.AccountJobsBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.pauswahl.produktready.PaymentRouter;
import de.norlalin.htd.android.payment.logpay.ui.CheckMobileNumberFragment;

/** Mobile-payment (MNO) purchase: number check (RegisterTask), PIN by SMS, PIN login. */
public class RequestPinFragmentTest extends AccountJobsBase {

	@Test
	public void unregisteredNumberRequestsAPinBySmsAndLogsIn() throws Exception {
		startInRegion();
		// Routing to this method from the current activity opens the number check screen first.
		new PaymentRouter(null, false).routePayment((androidx.fragment.app.FragmentActivity) controller.get(), null, "", "DIRECT_PAYMENT_MNO");
		settle();
		assertTrue(currentFragment() instanceof CheckMobileNumberFragment);
		type(R.id.htd_frag_request_pin_telefonnummer, "015177700001");
		controller.get().findViewById(R.id.htd_frag_request_pin_btn).performClick();
		waitFor("pin request screen", () -> currentFragment() instanceof RequestPinFragment);
		// The number typed in the check screen is carried into the PIN request.
		assertEquals("015177700001", ((TextView) controller.get().findViewById(R.id.htd_frag_request_pin_telefonnummer)).getText().toString());
		((CheckBox) controller.get().findViewById(R.id.htd_frag_request_pin_accept_terms)).setChecked(true);
		controller.get().findViewById(R.id.htd_frag_request_pin_btn).performClick();
		waitFor("login screen", () -> currentFragment() instanceof LoginFragment);
		// The test server hands out the PIN it would have sent by SMS.
		String pin = server.pinOf("015177700001");
		assertEquals("015177700001", ((TextView) controller.get().findViewById(R.id.inputMob)).getText().toString());
		type(R.id.inputPin, pin);
		controller.get().findViewById(R.id.btn_login).performClick();
		// The login is done once the mobile number is stored in the preferences.
		waitFor("login", () -> !de.norlalin.htd.android.lib.util.AppPrefs.getPreferences().getString("REG_MOB", "").isEmpty());
	}

	@Test
	public void numberCheckAndPinRequestErrors() throws Exception {
		// The number is registered before start, so its check routes to the login.
		server.addUser("015199990003", "1234");
		startInRegion();
		new PaymentRouter(null, false).routePayment((androidx.fragment.app.FragmentActivity) controller.get(), null, "", "DIRECT_PAYMENT_MNO");
		settle();
		// empty number: the check screen says so and sends nothing
		controller.get().findViewById(R.id.htd_frag_request_pin_btn).performClick();
		settle();
		assertTrue(controller.get().findViewById(R.id.number_error).isShown());
		assertTrue(screenTexts().contains(controller.get().getString(R.string.err_feld_leer)));
		assertTrue(currentFragment() instanceof CheckMobileNumberFragment);
		// a registered number goes straight to the PIN login
		type(R.id.htd_frag_request_pin_telefonnummer, "015199990003");
		controller.get().findViewById(R.id.htd_frag_request_pin_btn).performClick();
		waitFor("login screen", () -> currentFragment() instanceof LoginFragment);
		// an invalid number in the PIN request is refused with its message
		navigator().showFragment(new RequestPinFragment());
		settle();
		type(R.id.htd_frag_request_pin_telefonnummer, "0151");
		((CheckBox) controller.get().findViewById(R.id.htd_frag_request_pin_accept_terms)).setChecked(true);
		controller.get().findViewById(R.id.htd_frag_request_pin_btn).performClick();
		// dialog() is null until the server's refusal arrives, so both conditions are polled
		// together.
		waitFor("error", () -> dialog() != null && dialogTexts().contains(controller.get().getString(R.string.pin_code_invalid_number)));
		assertTrue(currentFragment() instanceof RequestPinFragment);
	}
}
