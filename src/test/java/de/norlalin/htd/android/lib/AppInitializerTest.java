/*
 * Checks the messages screen end to end: a message stored unread in the database appears in the
 * list opened from the drawer, tapping its row opens a dialog showing its body, and closing that
 * dialog leaves no unread message.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.dbobj.Message;

/** Stored messages are listed; reading one marks it read in the database. */
public class AppInitializerTest extends CoreJobTestBase {

	@Test
	public void messageIsListedAndMarkedReadWhenRead() throws Exception {
		startInTalbach();
		db().insertMessage(new Message("Neue Linie 31", "Seit Juni faehrt die Linie 31.", false));
		drawerClick("Mitteilungen");
		assertTrue(currentFragment() instanceof AppInitializer);
		waitFor("message listed", () -> screenTexts().contains("Neue Linie 31"));
		clickText("Neue Linie 31");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Seit Juni faehrt die Linie 31."));
		// The dialog's class decides how it is closed: its positive button when it is either
		// AlertDialog type, otherwise a plain dismiss, so the test works with whichever dialog
		// class shows the message.
		if (dialog instanceof androidx.appcompat.app.AlertDialog) {
			((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		} else if (dialog instanceof android.app.AlertDialog) {
			((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		} else {
			dialog.dismiss();
		}
		// Settling first lets the write of the read flag finish before the database is queried.
		settle();
		assertTrue(db().getMessages(true).isEmpty());
	}
}
