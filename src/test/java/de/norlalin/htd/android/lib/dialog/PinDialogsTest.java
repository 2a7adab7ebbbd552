/*
 * Signs a new user in, opens the security settings and drives the PIN change dialog. A first
 * submit with no old PIN, a three-digit new PIN and a confirmation that differs must put an error
 * on each of the three fields and leave the server PIN at 1234. A second, valid submit must change
 * it to 5678 and show the confirmation dialog. It must also store the MD5 hex digest of the new
 * PIN in the app preferences.
 */
package de.norlalin.htd.android.lib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import de.norlalin.htd.android.lib.AccountJobsBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.sys4.lib.Md5Digest;

public class PinDialogsTest extends AccountJobsBase {

	/**
	 * Sets the text of a view in the dialog now shown, found by id.
	 */
	private void enter(int id, String text) {
		((TextView) dialog().findViewById(id)).setText(text);
	}

	/**
	 * The error text of a field's TextInputLayout. String.valueOf at the callers turns a missing
	 * error into "null", which fails the comparison.
	 */
	private CharSequence error(int layout) {
		return ((TextInputLayout) dialog().findViewById(layout)).getError();
	}

	@Test
	public void pinChangeDialogChecksTheInputAndChangesThePinOnTheServer() throws Exception {
		server.addUser("015199990002", "1234");
		startInRegion();
		login("015199990002", "1234");
		clickText("Einstellungen");
		clickText("Sicherheit");
		// no fingerprint sensor here: the platform reports none, so activation is not offered
		assertFalse(screenTexts().contains(controller.get().getString(R.string.lbl_activate_fingerprint)));
		clickText("PIN ändern");
		assertNotNull(dialog().findViewById(R.id.input_new_pin));
		// empty, too short, not confirmed: the dialog stays and nothing is sent
		enter(R.id.input_new_pin, "123");
		enter(R.id.input_confirm_new_pin, "1239");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(controller.get().getString(R.string.lbl_pin_eingeben), String.valueOf(error(R.id.input_pin_dialog_layout)));
		assertEquals(controller.get().getString(R.string.msg_PINzuKurz), String.valueOf(error(R.id.input_new_pin_layout)));
		assertEquals(controller.get().getString(R.string.msg_NeuePINsUngleich), String.valueOf(error(R.id.input_confirm_new_pin_layout)));
		assertEquals("1234", server.pinOf("015199990002"));
		enter(R.id.input_pin_dialog, "1234");
		enter(R.id.input_new_pin, "5678");
		enter(R.id.input_confirm_new_pin, "5678");
		press(DialogInterface.BUTTON_POSITIVE);
		// Waits until the server reports the new PIN before looking for the confirmation dialog.
		waitFor("pin changed", () -> "5678".equals(server.pinOf("015199990002")));
		waitFor("confirmation", () -> dialog() != null && dialogTexts().contains(controller.get().getString(R.string.msg_PinGeaendert)));
		assertEquals(new Md5Digest("5678").getHexDigest(), AppPrefs.getSVersionCode());
	}
}
