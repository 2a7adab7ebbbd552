package de.norlalin.htd.android.lib;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;

/**
 * For the check-in/be-out and sign-in jobs: the drawer, and the OAuth sign-in a user does through
 * the app (the login page is answered by the stand-in; its redirect is handed to the WebView's
 * client as the WebView would).
 */
public abstract class SignedInTestBase extends AppTestBase {

	@Before
	public void devicePlatform() throws Exception {
		// The build sets the version name in the merged manifest (the REST headers carry it); the
		// project's manifest has none.
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = app.getString(R.string.lib_version);
	}

	@After
	public void ciboOff() {
		server.setCibo(false);
	}

	/** Taps the view showing the text: its nearest clickable view takes the click (a list header row's own listener). */
	protected void tap(String text) throws Exception {
		View view = find(controller.get().getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no view shows " + text + " in " + screenTexts());
		}
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle();
	}

	/** The user drags the slider to its end and lets go. */
	protected void slide() throws Exception {
		de.norlalin.htd.android.lib.ui.view.slide.SlideView view = currentFragment().requireView().findViewById(R.id.check_in_view);
		view.getSlider().setProgress(view.getSlider().getMax());
		view.onStopTrackingTouch(view.getSlider());
		settle();
	}

	/** Location granted and the device at the given place (the platform's last known fix). */
	protected static void deviceAt(double lat, double lon) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
	}

	/** The texts of the dialog shown last. */
	protected static java.util.List<String> lastDialogTexts() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return dialog == null ? java.util.List.of() : texts(dialog.getWindow().getDecorView());
	}

	/** Clicks the list entry whose item is the text, also when it lies below the visible rows. */
	protected void clickListItem(String text) throws Exception {
		ListView list = currentFragment().requireView().findViewById(R.id.main_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no list entry " + text);
	}

	/** What the user does on the stand-in's login page: the form is sent, the page redirects. */
	protected static String submitLoginPage(String authUrl, String msisdn, String pin) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(authUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(("username=" + msisdn + "&password=" + pin).getBytes(StandardCharsets.UTF_8));
		String location = c.getHeaderField("Location");
		c.disconnect();
		return location;
	}

	/** The login screen's page is submitted and its redirect handed to the WebView's client. */
	protected void signInOnLoginPage(String msisdn, String pin) throws Exception {
		WebView web = currentFragment().requireView().findViewById(R.id.web_view);
		String redirect = submitLoginPage(shadowOf(web).getLastLoadedUrl(), msisdn, pin);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		settle();
	}

	/** First start in region 54, then sign-in from Einstellungen, back on the main menu. */
	protected void startSignedIn(String msisdn, String pin) throws Exception {
		launch();
		clickText("Verkehrsverbund Talbach");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		drawer("Einstellungen");
		clickText("Anmelden / Registrieren");
		signInOnLoginPage(msisdn, pin);
		waitFor("main menu after sign-in", () -> currentFragment() instanceof MainMenuFragment);
	}
}
