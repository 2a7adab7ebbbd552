package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.norlalin.htd.android.lib.AppTestBase;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.login.LoginFragment;

/** Steps the purchase tests share: start in region 54, sign in on the app's login screen, walk the wizard. */
public abstract class PurchaseTestBase extends AppTestBase {

	protected static final String DEMO = "015112345678";

	private static int users;

	/** A new user at the stand-in (the stand-in keeps its users for the whole run), PIN 1234. */
	protected static String newUser() {
		String msisdn = String.format("0170%07d", 4200000 + (++users) * 13);
		server.addUser(msisdn, "1234");
		return msisdn;
	}

	/** A device always has an ANDROID_ID (the preference cipher salts with it); Robolectric's has none; eight characters, since the JDK's PBE wants an 8-byte salt where Android's takes any. */
	@org.junit.Before
	public void deviceId() {
		android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "5f3c2a1b");
		// Robolectric gives every test a new application, but the app's singletons outlive it in the
		// sandbox: start each test as a fresh install does (AppTestBase drops the others).
		de.norlalin.htd.android.lib.util.VerbundHolder.verbundCode = 0;
	}

	protected void toMainMenu() throws Exception {
		launch();
		clickText("Verkehrsverbund Talbach");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
	}

	/** The login screen the app shows after registration, filled in and sent as the user does. */
	protected void signIn(String msisdn, String pin, String navTo) throws Exception {
		if (!(currentFragment() instanceof LoginFragment)) {
			((HTDActivity) controller.get()).showFragment(LoginFragment.newInstance(new LoginArguments.Builder().setNavTo(navTo).build()));
			settle();
		}
		LoginFragment login = (LoginFragment) currentFragment();
		((EditText) login.getView().findViewById(R.id.inputMob)).setText(msisdn);
		((TextView) login.getView().findViewById(R.id.inputPin)).setText(pin);
		login.getView().findViewById(R.id.btn_login).performClick();
		waitFor("login", () -> !(currentFragment() instanceof LoginFragment));
		settle();
	}

	/** Ticket kaufen, single trip, city area, one adult, 2nd class: the payment screen. */
	protected PaymentSelectionFragment toPaymentScreen() throws Exception {
		return toPaymentScreen("Erwachsener", "2,80");
	}

	/** The same with the passenger type picked in the user step, priced as given. */
	protected PaymentSelectionFragment toPaymentScreen(String passenger, String price) throws Exception {
		clickText("Ticket kaufen");
		for (String c : new String[]{"Einzelfahrt", "Stadtgebiet Talbach", passenger, "2. Klasse"}) {
			clickText(c);
		}
		waitFor("payment screen", () -> currentFragment() instanceof PaymentSelectionFragment);
		waitFor("price " + price + " in " + screenTexts(), () -> screenTexts().toString().contains(price));
		return (PaymentSelectionFragment) currentFragment();
	}

	/** What the browser does on a LogPay/PSP page shown in the web view: follows the link with the given id. */
	protected static void followLink(WebView webView, String url, String linkId) throws Exception {
		String html;
		try (InputStream in = new URL(url.replace("https://", "http://")).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = Pattern.compile("id=\"" + linkId + "\" href=\"([^\"]+)\"|href=\"([^\"]+)\"[^>]*id=\"" + linkId + "\"").matcher(html);
		assertTrue("no link " + linkId + " in " + html, m.find());
		String next = (m.group(1) != null ? m.group(1) : m.group(2)).replace("&amp;", "&");
		android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
		if (!client.shouldOverrideUrlLoading(webView, request(next))) {
			webView.loadUrl(next);
		}
		settle();
	}

	/** Types the PIN into the app's PIN prompt and confirms it. */
	protected void enterPin(String pin) throws Exception {
		androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue("no PIN prompt", d != null && d.isShowing());
		EditText input = find(d.getWindow().getDecorView(), EditText.class);
		input.setText(pin);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@SuppressWarnings("unchecked")
	protected static <T> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Fills the personal data form as the user does and saves it. */
	protected void completePersonalData() throws Exception {
		completePersonalData(true);
	}

	protected void completePersonalData(boolean address) throws Exception {
		android.view.View v = currentFragment().getView();
		((android.widget.Spinner) v.findViewById(R.id.spinner_anrede)).setSelection(2);
		((EditText) v.findViewById(R.id.edit_firstname)).setText("Max");
		((EditText) v.findViewById(R.id.edit_lastname)).setText("Muster");
		((TextView) v.findViewById(R.id.edit_birth_date)).setText("01.02.1990");
		((EditText) v.findViewById(R.id.edit_email)).setText("max.muster@example.org");
		if (address) {
			if (v.findViewById(R.id.address_data).getVisibility() != android.view.View.VISIBLE) {
				v.findViewById(R.id.button_address).performClick();
				settle();
			}
			((EditText) v.findViewById(R.id.edit_street)).setText("Lindenweg");
			((EditText) v.findViewById(R.id.edit_number)).setText("7");
			((EditText) v.findViewById(R.id.edit_zipcode)).setText("12345");
			((EditText) v.findViewById(R.id.edit_city)).setText("Talbach");
			android.widget.Spinner country = v.findViewById(R.id.spinner_country);
			if (country.getCount() > 1) country.setSelection(1);
		}
		v.findViewById(R.id.button_action).performClick();
		settle();
	}

	/** Sets the date dialog on top to this day (month from 0), as the user turns its wheels, and confirms it. */
	protected void pickDate(int year, int month, int day) throws Exception {
		androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		find(picker.getWindow().getDecorView(), android.widget.DatePicker.class).updateDate(year, month, day);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** What a drawer entry does. */
	protected void drawer(int id) throws Exception {
		((HTDActivity) controller.get()).navigateToId(id, de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments.toBundle(
				new de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments.Builder().setClearBackstack(true).build()));
		settle();
	}

	/** What the browser does with the LogPay card form: posts it and follows the redirect it answers with. */
	protected static void submitCardForm(WebView webView, String pan) throws Exception {
		String url = shadowOf(webView).getLastLoadedUrl();
		String id = android.net.Uri.parse(url).getQueryParameter("paymentId");
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url.substring(0, url.indexOf('?'))).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(("paymentId=" + id + "&pan=" + pan + "&expiry=12%2F29").getBytes(StandardCharsets.UTF_8));
		String next = c.getHeaderField("Location");
		c.disconnect();
		android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
		if (!client.shouldOverrideUrlLoading(webView, request(next))) {
			webView.loadUrl(next);
		}
		settle();
	}

	/** The platform asks the client with the request form, whose default hands on to the URL form. */
	private static android.webkit.WebResourceRequest request(String url) {
		return new android.webkit.WebResourceRequest() {
			public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
		};
	}

	protected void clickDialogButton(String text) throws Exception {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.view.View b = findText(d.getWindow().getDecorView(), text);
		assertTrue("no " + text + " in " + dialogTexts(), b != null);
		b.performClick();
		settle();
	}

}
