package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;

import de.norlalin.htd.android.lib.navigation.Navigator;

/**
 * Shared steps for the account/settings job tests: first start into region 54, dialogs. The app
 * keeps its preferences, database and server choice in static singletons, which outlive the
 * application Robolectric renews per test; AppTestBase drops them so every test is a first start.
 * A tall screen lets the lists show all their rows.
 */
@Config(qualifiers = "w400dp-h1600dp")
public abstract class AccountJobsBase extends AppTestBase {

	@Before
	public void firstStart() throws Exception {
		// the JDK's PBEWithMD5AndDES (unlike the device's provider) takes only an 8-byte salt
		android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "5e1f00d4");
	}

	/** Launches the app and picks the first region, as a first-time user does. */
	protected HTDActivity startInRegion() throws Exception {
		launch();
		clickText("Verkehrsverbund Talbach");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		// the region's remaining downloads finish in the background
		waitFor("tariff stored", () -> HandyTicketDatabase.getInstance(controller.get()).countDownloadedTarifs() > 0);
		for (int i = 0; i < 4; i++) {
			settle();
		}
		return (HTDActivity) controller.get();
	}

	/** Logs the demo user in on the PIN login screen the payment screens open. */
	protected void login(String msisdn, String pin) throws Exception {
		navigator().showFragment(de.norlalin.htd.android.lib.login.LoginFragment.newInstance(
				new de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments.Builder().setNavTo("home").build()));
		settle();
		type(R.id.inputMob, msisdn);
		type(R.id.inputPin, pin);
		controller.get().findViewById(R.id.btn_login).performClick();
		waitFor("login", () -> !de.norlalin.htd.android.lib.util.AppPrefs.getPreferences().getString("REG_MOB", "").isEmpty());
		settle();
	}

	protected Navigator navigator() {
		return (Navigator) controller.get();
	}

	/** The dialog on top, if it is showing. */
	protected static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** All texts the dialog on top shows (title, message, buttons). */
	protected static java.util.List<String> dialogTexts() {
		AlertDialog d = dialog();
		assertNotNull("no dialog", d);
		return texts(d.getWindow().getDecorView());
	}

	/** Presses a button of the dialog on top (DialogInterface.BUTTON_POSITIVE …). */
	protected static void press(int which) throws InterruptedException {
		AlertDialog d = dialog();
		assertNotNull("no dialog", d);
		d.getButton(which).performClick();
		settle();
	}

	protected static void ok() throws InterruptedException {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Clicks the view showing the text inside the dialog on top (list popups, custom views). */
	protected static void clickInDialog(String text) throws InterruptedException {
		AlertDialog d = dialog();
		assertNotNull("no dialog", d);
		android.view.View v = findText(d.getWindow().getDecorView(), text);
		assertNotNull("dialog shows no " + text + ": " + texts(d.getWindow().getDecorView()), v);
		while (!v.isClickable() && v.getParent() instanceof android.view.View) {
			v = (android.view.View) v.getParent();
		}
		v.performClick();
		settle();
	}

	/** Types into the EditText with the id in the current screen. */
	protected void type(int id, String text) {
		((TextView) controller.get().findViewById(id)).setText(text);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
