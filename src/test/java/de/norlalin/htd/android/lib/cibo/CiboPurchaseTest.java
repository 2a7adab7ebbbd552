package de.norlalin.htd.android.lib.cibo;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import de.norlalin.htd.android.lib.SignedInTestBase;

public class CiboPurchaseTest extends SignedInTestBase {

	@Test
	public void explore() throws Exception {
		server.setCibo(true);
		server.addPaymentMethod("015112345678", "POSTDD");
		startSignedIn();
		clickText("Ticket kaufen");
		System.out.println("TEXTS1 " + String.valueOf(screenTexts()).replace("\n", " ") + currentFragment());
		tap("Check-in starten");
		System.out.println("TEXTS2 " + String.valueOf(screenTexts()).replace("\n", " ") + currentFragment());
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + d + " " + (d == null ? "" : texts(d.getWindow().getDecorView())));
		deviceAt(51.2200, 6.7940);
		server.setPaying(true);
		((android.widget.CheckBox) findText(d.getWindow().getDecorView(), "Ich akzeptiere die Bedingungen.")).setChecked(true);
		((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		System.out.println("TEXTS3 " + String.valueOf(screenTexts()).replace("\n", " ") + currentFragment());
		currentFragment().requireView().findViewById(de.norlalin.htd.android.lib.R.id.text_get_stops).performClick();
		settle();
		System.out.println("TEXTS4 " + String.valueOf(screenTexts()).replace("\n", " ") + currentFragment());
		clickText("Hauptbahnhof");
		System.out.println("TEXTS5 " + String.valueOf(screenTexts()).replace("\n", " ") + currentFragment());
		slide();
		settle();
		System.out.println("TEXTS6 " + String.valueOf(screenTexts()).replace("\n", " ") + currentFragment());
	}
}
