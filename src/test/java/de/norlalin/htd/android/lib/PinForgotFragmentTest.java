/*
 * Covers the forgotten-PIN flow. From the settings, the user enters the number, picks a security
 * question from its dialog and answers it, and the server then holds a new PIN. That PIN is read
 * back from the server and used to log in. A second test reaches the same screen through the login
 * screen's link.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.util.AppPrefs;

public class PinForgotFragmentTest extends AccountJobsBase {

	@Test
	public void forgottenPinIsSentBySmsAndTheNewPinLogsIn() throws Exception {
		server.addUser("015112345678", "1234");
		startInRegion();
		clickText("Einstellungen");
		clickText("Sicherheit");
		clickText("PIN vergessen");
		assertTrue(currentFragment() instanceof PinForgotFragment);
		type(R.id.inputMob, "015112345678");
		// Tapping the question field opens a dialog listing the questions to pick from.
		controller.get().findViewById(R.id.tvFrage).performClick();
		settle();
		clickInDialog("Name Ihres ersten Haustiers?");
		type(R.id.inputAntwort, "Bello");
		controller.get().findViewById(R.id.btn_Submit).performClick();
		settle();
		// The new PIN is read from the server's user record, which the test uses to get it in
		// place of the SMS.
		String pin = server.pinOf("015112345678");
		// A PIN that equals the old one would mean nothing was reset.
		assertNotEquals("1234", pin);
		ok();
		assertTrue(currentFragment() instanceof LoginFragment);
		type(R.id.inputMob, "015112345678");
		type(R.id.inputPin, pin);
		controller.get().findViewById(R.id.btn_login).performClick();
		settle();
		// Login finishes asynchronously, and REG_MOB stays empty until then.
		waitFor("login", () -> !AppPrefs.getPreferences().getString("REG_MOB", "").isEmpty());
		assertEquals("015112345678", AppPrefs.getPreferences().getString("REG_MOB", ""));
		// The app stores the MD5 hex digest of the PIN under SVERSION_CODE, not the PIN itself.
		assertEquals(new de.norlalin.sys4.lib.Md5Digest(pin).getHexDigest(), AppPrefs.getPreferences().getString("SVERSION_CODE", ""));
	}

	@Test
	public void theLoginScreensLinkOpensTheForgottenPin() throws Exception {
		startInRegion();
		navigator().showFragment(LoginFragment.newInstance(new LoginArguments.Builder().setNavTo("home").build()));
		settle();
		clickText("PIN vergessen?");
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof PinForgotFragment);
	}
}
