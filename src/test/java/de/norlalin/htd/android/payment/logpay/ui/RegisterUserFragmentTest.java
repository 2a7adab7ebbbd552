package de.norlalin.htd.android.payment.logpay.ui;

import org.junit.Test;

import de.norlalin.htd.android.lib.HTDActivity;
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
		dump("login");
		System.out.println("### login edits " + texts(currentFragment().getView()));
	}
}
