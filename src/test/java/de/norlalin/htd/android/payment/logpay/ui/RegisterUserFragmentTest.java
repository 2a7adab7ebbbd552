package de.norlalin.htd.android.payment.logpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.pauswahl.PurchaseTestBase;

/** B18 registering a user. */
public class RegisterUserFragmentTest extends PurchaseTestBase {

	@Test
	public void registeredUserSignsInWithTheSentPin() throws Exception {
		toMainMenu();
		((HTDActivity) controller.get()).showFragment(LoginFragment.newInstance(new LoginArguments.Builder().setNavTo("home").build()));
		settle();
		clickText("Registrieren");
		assertTrue(currentFragment() instanceof RegisterUserFragment);
		View v = currentFragment().getView();
		String msisdn = "01709876543";
		((Spinner) v.findViewById(R.id.spinner_anrede)).setSelection(1);
		((EditText) v.findViewById(R.id.edit_firstname)).setText("Lena");
		((EditText) v.findViewById(R.id.edit_lastname)).setText("Neu");
		((TextView) v.findViewById(R.id.edit_birth_date)).setText("03.03.1993");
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
		assertEquals(msisdn, ((EditText) currentFragment().getView().findViewById(R.id.inputMob)).getText().toString());
		signIn(msisdn, server.pinOf(msisdn), "home");
		assertTrue(currentFragment() instanceof MainMenuFragment);
		assertTrue(((MainMenuFragment) currentFragment()).isLoggedIn());
	}
}
