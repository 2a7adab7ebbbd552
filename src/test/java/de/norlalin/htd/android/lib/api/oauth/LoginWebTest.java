package de.norlalin.htd.android.lib.api.oauth;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;

import de.norlalin.htd.android.lib.AppTestBase;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;

public class LoginWebTest extends AppTestBase {

	/** Clicks the drawer entry with the given title, as the user does in the opened drawer. */
	void drawer(String title) throws Exception {
		ListView list = controller.get().findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("title"))) {
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no drawer entry " + title);
	}

	/** What the user does on the stand-in's login page: the form is sent, the page redirects. */
	static String submitLoginPage(String authUrl, String msisdn, String pin) throws Exception {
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

	@Test
	public void explore() throws Exception {
		de.norlalin.htd.android.lib.DeviceRetrofit.useAndroidPlatform();
		launch();
		clickText("Verkehrsverbund Talbach");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		drawer("Einstellungen");
		System.out.println("TEXTS2 " + screenTexts() + currentFragment());
		clickText("Anmelden / Registrieren");
		System.out.println("TEXTS3 " + screenTexts() + currentFragment());
		WebView web = currentFragment().requireView().findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println("URL " + url);
		String redirect = submitLoginPage(url, "015112345678", "1234");
		System.out.println("REDIRECT " + redirect);
		System.out.println("OVERRIDE " + shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		settle();
		settle();
		System.out.println("TEXTS4 " + screenTexts() + currentFragment());
		System.out.println("TOKEN " + de.norlalin.htd.android.lib.util.AppPrefs.getStoredToken());
		drawer("Einstellungen");
		System.out.println("TEXTS5 " + screenTexts() + currentFragment());
	}
}
