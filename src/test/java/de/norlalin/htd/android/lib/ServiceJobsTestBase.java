package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment;

/** Steps the coupon/flex/abo/Sachsen job tests share: region choice, drawer entries and the web login. */
@SuppressWarnings("unchecked")
public abstract class ServiceJobsTestBase extends AppTestBase {

	protected static final String DEMO = "015112345678";

	/** Waits until the screen or the dialog shows this text. */
	protected void waitShows(String text) throws Exception {
		try {
			waitFor(text, () -> screenTexts().toString().contains(text) || dialogTexts().toString().contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " on " + currentFragment() + " " + screenTexts() + " dialog " + dialogTexts());
		}
	}

	/** Waits until the main container shows a fragment of this class. */
	protected void waitForScreen(Class<?> screen) throws Exception {
		try {
			waitFor(screen.getSimpleName(), () -> screen.isInstance(currentFragment()));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " on " + currentFragment() + " " + screenTexts() + " dialog " + dialogTexts());
		}
	}

	/** Taps the negative button of the dialog shown last. */
	protected void cancelDialog() throws Exception {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
	}

	/** Taps the positive button of the dialog shown last. */
	protected void okDialog() throws Exception {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d instanceof androidx.appcompat.app.AlertDialog) {
			((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		} else if (d instanceof android.app.AlertDialog) {
			((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			d.dismiss();
		}
		settle();
	}

	/** Taps the row showing this text when the row handles its own clicks (a list header row). */
	protected void tapRow(String text) throws Exception {
		android.view.View v = findText(controller.get().getWindow().getDecorView(), text);
		assertNotNull("no view shows " + text + " in " + screenTexts(), v);
		while (!v.hasOnClickListeners()) {
			v = (android.view.View) v.getParent();
		}
		v.performClick();
		settle();
	}

	/** Clicks the view with this id in the fragment shown. */
	protected void clickId(int id) throws Exception {
		android.view.View v = currentFragment().requireView().findViewById(id);
		assertNotNull(v);
		v.performClick();
		settle();
	}

	/** Server side: the user has a payment method of this LogPay type on file (as after adding one). */
	protected static void givePaymentMethod(String msisdn, String type) throws Exception {
		Object user = serverUser(msisdn);
		java.lang.reflect.Method add = Class.forName("stubserver.Account").getDeclaredMethod("addLogpay", server.getClass(), user.getClass(), String.class);
		add.setAccessible(true);
		synchronized (server) {
			add.invoke(null, server, user, type);
		}
	}

	/** The stand-in's record of a user. */
	protected static Object serverUser(String msisdn) throws Exception {
		java.lang.reflect.Field f = server.getClass().getDeclaredField("users");
		f.setAccessible(true);
		return ((Map<?, ?>) f.get(server)).get(msisdn);
	}

	/** A field of the stand-in's user record. */
	protected static Object userField(String msisdn, String name) throws Exception {
		Object u = serverUser(msisdn);
		java.lang.reflect.Field f = u.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(u);
	}

	protected static void setUserField(String msisdn, String name, Object value) throws Exception {
		Object u = serverUser(msisdn);
		java.lang.reflect.Field f = u.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(u, value);
	}

	/** The WSW abo needs a registered LogPay customer: the user adds a direct debit in the settings. */
	protected void registerLogpayCustomer() throws Exception {
		drawer("Einstellungen");
		clickText("Zahlungsmittel");
		clickText("Zahlungsmittel hinzufügen");
		clickText("Lastschrift");
		waitForScreen(de.norlalin.htd.android.lib.PaymentWebViewFragment.class);
		android.webkit.WebView web = findWeb(currentFragment().requireView());
		String page = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
		String saved = page.substring(0, page.indexOf("/logpay/")) + "/confirm?kundeId=" + page.replaceAll(".*kundeId=([^&]+).*", "$1");
		org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, saved);
		settle();
		// Checked again on the next visit of the add screen, the customer now counts as registered.
		clickText("Zahlungsmittel hinzufügen");
		clickText("Kreditkarte");
	}

	protected static android.webkit.WebView findWeb(android.view.View v) {
		if (v instanceof android.webkit.WebView) {
			return (android.webkit.WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView w = findWeb(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/** The menu rows the user can tap, joined by '|'. */
	protected String enabledRows() {
		ListView list = currentFragment().requireView().findViewById(R.id.main_listview);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().isEnabled(i)) {
				b.append(list.getAdapter().getItem(i)).append('|');
			}
		}
		return b.toString();
	}

	/** Changes the region through the drawer, keeping the login. */
	protected void switchRegion(String region) throws Exception {
		drawer(controller.get().getString(R.string.menu_Regionswechsel));
		// a region other than the active one is listed in its region group
		if (find(controller.get().getWindow().getDecorView(), region) == null) {
			clickText("Verbünde im Hainland");
		}
		clickText(region);
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		settle();
	}

	/** Region 54, logged in through the login page the coupon menu opens. */
	protected void loggedInAt54() throws Exception {
		startIn("Verkehrsverbund Talbach");
		drawer("Gutscheine");
		if (currentFragment() instanceof LoginWebFragment) {
			logInOnWebPage(DEMO, "1234");
		} else {
			controller.get().onBackPressed();
			settle();
		}
	}

	/** Server side: a coupon sold at the stand-in (by buyer, who may be someone else). */
	protected static void serverCoupon(String code, long cents, String buyer) throws Exception {
		Class<?> k = Class.forName("stubserver.TicketServer$Coupon");
		java.lang.reflect.Constructor<?> c = k.getDeclaredConstructor();
		c.setAccessible(true);
		Object coupon = c.newInstance();
		Object[][] values = {{"code", code}, {"cents", cents}, {"buyer", buyer}, {"org", 54}, {"bought", "01.12.2026"}, {"until", "01.12.2029"}};
		for (Object[] v : values) {
			java.lang.reflect.Field f = k.getDeclaredField((String) v[0]);
			f.setAccessible(true);
			f.set(coupon, v[1]);
		}
		java.lang.reflect.Field f = server.getClass().getDeclaredField("coupons");
		f.setAccessible(true);
		synchronized (server) {
			((Map<String, Object>) f.get(server)).put(code, coupon);
		}
	}

	/** First start: picks the region and waits for the main menu. */
	protected void startIn(String region) throws Exception {
		launch();
		// The region stays chosen for later tests in the same JVM (the app's singletons keep it).
		if (!(currentFragment() instanceof MainMenuFragment)) {
			clickText(region);
		}
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		waitFor("tariff stored", () -> de.norlalin.htd.android.lib.database.HandyTicketDatabase.getInstance(controller.get()).countDownloadedTarifs() > 0);
	}

	/** On the login page: the user submits number and PIN, the WebView follows the redirect back to the app. */
	protected void logInOnWebPage(String msisdn, String pin) throws Exception {
		waitForScreen(LoginWebFragment.class);
		WebView web = currentFragment().requireView().findViewById(R.id.web_view);
		String page = shadowOf(web).getLastLoadedUrl();
		assertNotNull(page);
		String query = page.substring(page.indexOf('?') + 1) + "&username=" + URLEncoder.encode(msisdn, "UTF-8") + "&password=" + URLEncoder.encode(pin, "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = c.getOutputStream()) {
			os.write(query.getBytes(StandardCharsets.UTF_8));
		}
		String redirect = c.getHeaderField("Location");
		assertTrue("login refused: " + c.getResponseCode(), redirect != null);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		waitFor("login done", () -> !(currentFragment() instanceof LoginWebFragment));
		settle();
	}
}
