/*
 * Walks the account settings of a user with a stored POSTCC card: the menu entries, the payment
 * method with its expiry, saving personal data and a birth date from the date dialog, and saving a
 * control medium with a number and a validity date. Each save returns to SettingsListFragment, and
 * reopening the entry confirms the saved value.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.PurchaseTestBase;

/** Account settings menu, personal data, control medium. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class SettingsListFragmentTest extends PurchaseTestBase {

	@Test
	public void personalDataAndControlMediumAreSavedAtTheServer() throws Exception {
		String user = newUser();
		// The card is added at the server before sign-in, so the Zahlungsmittel screen has a
		// method to list.
		server.addPaymentMethod(user, "POSTCC");
		toMainMenu();
		signIn(user, "1234", "home");
		drawer(R.id.btn_Konto);
		assertTrue(currentFragment() instanceof SettingsListFragment);
		assertTrue(String.valueOf(screenTexts()), screenTexts().containsAll(Arrays.asList("Abmelden", "Persönliche Angaben", "Zahlungsmittel", "Sicherheit")));
		// The stored card with its expiry month
		clickText("Zahlungsmittel");
		// The expiry is shown as year/month.
		assertTrue(String.valueOf(screenTexts()), screenTexts().contains("Gültig bis 2029/12"));
		drawer(R.id.btn_Konto);

		clickText("Persönliche Angaben");
		assertTrue(currentFragment() instanceof ChangeUserDataFragment);
		completePersonalData(false);
		assertTrue(currentFragment() instanceof SettingsListFragment);
		clickText("Persönliche Angaben");
		assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList("Max", "Muster", "01.02.1990", "max.muster@example.org")));
		// the birth date picked in the date dialog, which opens on the stored one
		currentFragment().getView().findViewById(R.id.edit_birth_date).performClick();
		settle();
		// Month 5 in pickDate is June, so 21 June 1979 is expected below as 21.06.1979.
		pickDate(1979, 5, 21);
		currentFragment().getView().findViewById(R.id.button_action).performClick();
		settle();
		clickText("Persönliche Angaben");
		assertTrue(screenTexts().toString(), screenTexts().contains("21.06.1979"));
		// Goes back from the personal data screen to the settings list, which holds the Sicherheit
		// entry.
		controller.get().onBackPressed();
		settle();

		clickText("Sicherheit");
		assertTrue(screenTexts().containsAll(Arrays.asList("PIN ändern", "PIN vergessen", "Kontrollmedium")));
		clickText("Kontrollmedium");
		assertTrue(currentFragment() instanceof ChangeUserKmFragment);
		Spinner medium = currentFragment().getView().findViewById(R.id.spinner_control_medium);
		medium.setSelection(0);
		((EditText) currentFragment().getView().findViewById(R.id.edit_control_medium_number)).setText("L01X00T47");
		// valid until: picked in the date dialog
		currentFragment().getView().findViewById(R.id.edit_validity).performClick();
		settle();
		// Month 4 is May; the picked validity is 31 May 2031, a day that exists in that month.
		pickDate(2031, 4, 31);
		currentFragment().getView().findViewById(R.id.button_action).performClick();
		settle();
		assertTrue(currentFragment() instanceof SettingsListFragment);
		clickText("Kontrollmedium");
		assertTrue(screenTexts().contains("L01X00T47"));
	}
}
