/*
 * Fills in the registration form reached from the payment screen, confirms the success dialog and
 * signs in with the PIN the test server holds for the new number. It then checks that the flow
 * returns to the purchase and that the stored birth date matches the one picked.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.pauswahl.PaymentSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.PurchaseTestBase;

/** Registering a user, from the payment screen's "Neu registrieren". */
public class RegisterUserFragmentTest extends PurchaseTestBase {

	@Test
	public void registeredUserSignsInWithTheSentPin() throws Exception {
		toMainMenu();
		toPaymentScreen();
		clickText("Neu registrieren");
		assertTrue(currentFragment() instanceof RegisterUserFragment);
		View v = currentFragment().getView();
		String msisdn = "01709876543";
		((Spinner) v.findViewById(R.id.spinner_anrede)).setSelection(1);
		((EditText) v.findViewById(R.id.edit_firstname)).setText("Lena");
		((EditText) v.findViewById(R.id.edit_lastname)).setText("Neu");
		// The birth date is not typed: tapping the field opens the date dialog that pickDate then
		// answers.
		v.findViewById(R.id.edit_birth_date).performClick();
		settle();
		// pickDate takes a zero-based month, as java.util.Calendar does, so (1993, 2, 3) is stored
		// as 03.03.1993, which the last assertion checks.
		pickDate(1993, 2, 3);
		((EditText) v.findViewById(R.id.edit_email)).setText("lena.neu@example.org");
		((EditText) v.findViewById(R.id.inputMob)).setText(msisdn);
		Spinner question = v.findViewById(R.id.spinner_control_quest);
		question.setSelection(1);
		((EditText) v.findViewById(R.id.answer)).setText("Minka");
		((CheckBox) v.findViewById(R.id.agb_accept_terms)).setChecked(true);
		((CheckBox) v.findViewById(R.id.accept_tariff)).setChecked(true);
		v.findViewById(R.id.button_action).performClick();
		settle();
		assertTrue(dialogTexts().contains("Die Registrierung war erfolgreich."));
		clickDialogButton("OK");
		// the login screen, with the number filled in; the PIN comes by SMS
		assertTrue(currentFragment() instanceof LoginFragment);
		// The login screen keeps the mobile number entered during registration.
		assertEquals(msisdn, ((EditText) currentFragment().getView().findViewById(R.id.inputMob)).getText().toString());
		// server.pinOf reads the PIN the server holds for this number, so no SMS is needed.
		signIn(msisdn, server.pinOf(msisdn), "home");
		// back at the purchase, signed in; the birth date picked is the one stored
		assertTrue(currentFragment() instanceof PaymentSelectionFragment);
		drawer(R.id.btn_Konto);
		clickText("Persönliche Angaben");
		assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList("Lena", "03.03.1993")));
	}
}
