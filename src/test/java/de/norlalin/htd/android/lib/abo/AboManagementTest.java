package de.norlalin.htd.android.lib.abo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;

public class AboManagementTest extends ServiceJobsTestBase {

	@Test
	public void drawerOpensThePortalMenuWithTheAboToken() throws Exception {
		loggedInAt54();
		switchRegion("Nordhainer Verkehrsgemeinschaft");
		// The drawer offers the portal only to a logged-in user.
		drawer("Abo-Verwaltung");
		waitForScreen(AboManagementFragment.class);
		// The token task answered: the portal's text is the header.
		waitShows("Abo-Verwaltung fuer " + DEMO);
		clickText("Abo-Übersicht");
		assertTrue(currentFragment() instanceof AboWebFragment);
		WebView web = currentFragment().requireView().findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.matches("https?://[^/]+/api/oauth/web-view/de/subscriptions"));
		String bearer = shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization");
		// The page opens with the abo token the server issued for this user.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setRequestProperty("Authorization", bearer);
		String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("Angemeldet als " + DEMO));
	}
}
