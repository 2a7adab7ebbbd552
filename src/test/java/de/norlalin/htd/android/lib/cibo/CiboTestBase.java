package de.norlalin.htd.android.lib.cibo;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.SignedInTestBase;

/** A user of region 54 with CiBo and a stored direct-debit method, signed in, at Hauptbahnhof. */
abstract class CiboTestBase extends SignedInTestBase {

	protected void startAtHauptbahnhof(String msisdn) throws Exception {
		startAtHauptbahnhof(msisdn, "POSTDD");
	}

	/** ... with this stored method, or none. */
	protected void startAtHauptbahnhof(String msisdn, String method) throws Exception {
		server.setCibo(true);
		server.addUser(msisdn, "2468");
		if (method != null) server.addPaymentMethod(msisdn, method);
		deviceAt(51.2200, 6.7940);
		startSignedIn(msisdn, "2468");
		clickText("Ticket kaufen");
	}

	/** The terms dialog of the check-in row, answered with the box checked or not. */
	protected void answerAgb(boolean accept) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) find(dialog.getWindow().getDecorView(), "Ich akzeptiere die Bedingungen.")).setChecked(accept);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	protected void pickStop(String stop) throws Exception {
		currentFragment().requireView().findViewById(R.id.text_get_stops).performClick();
		settle();
		clickText(stop);
	}

	/** Check-in row, terms accepted, start stop picked, slid: the ticket screen. */
	protected void checkInAt(String stop) throws Exception {
		server.setPaying(true);
		tap("Check-in starten");
		answerAgb(true);
		pickStop(stop);
		slide();
		waitFor("ticket", () -> currentFragment() instanceof TicketFragment);
	}
}
