/*
 * Opens the help screen from the drawer and follows its AGB and privacy entries. loadedPage checks
 * that the URL given to the WebView answers with HTTP 200, then goes back to the help screen.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Shadows;

/** Help, legal and service pages shown in the WebFragment. */
public class HilfeFragmentTest extends CoreJobTestBase {

	/** Opens the entry's page and loads it as the WebView would; its address. */
	private String loadedPage(String entry) throws Exception {
		clickText(entry);
		assertTrue(currentFragment() instanceof WebFragment);
		WebView web = currentFragment().getView().findViewById(R.id.webView1);
		// The shadow WebView records the last URL passed to it; the test opens that URL itself to
		// prove the page exists.
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		assertEquals(url, 200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		back();
		return url;
	}

	@Test
	public void legalPagesOpenInTheWebView() throws Exception {
		startInTalbach();
		drawerClick("Hilfe");
		assertEquals(server.baseUrl() + "/portals/web/x/agb.html", loadedPage("AGB"));
		String privacy = loadedPage("Datenschutz");
		// The privacy address holds region 54 and a path part that is not fixed here, so only its
		// start and end are compared.
		assertTrue(privacy, privacy.startsWith(server.baseUrl() + "/portals/web/x/54/") && privacy.endsWith("/datenschutz.html"));
		assertTrue(currentFragment() instanceof HilfeFragment);
	}
}
