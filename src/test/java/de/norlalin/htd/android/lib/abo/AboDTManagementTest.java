/*
 * After login, the user switches to the Nordhainer region and opens the Deutschland-Abo menu from
 * the drawer; its personal data entry opens a web page for the profile, authorised with the stored
 * access token.
 */
package de.norlalin.htd.android.lib.abo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppPrefs;

public class AboDTManagementTest extends ServiceJobsTestBase {

	@Test
	public void drawerOpensTheDeutschlandAboMenu() throws Exception {
		loggedInAt54();
		switchRegion("Nordhainer Verkehrsgemeinschaft");
		drawer("Deutschland-Abo verwalten");
		waitForScreen(AboDTManagementFragment.class);
		clickText("Persönliche Daten");
		assertTrue(currentFragment() instanceof AboWebFragment);
		WebView web = currentFragment().requireView().findViewById(R.id.webView1);
		// Only the path is checked, because the host comes from the server the test runs against.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/api/oauth/web-view/de/profile"));
		// The header value must be the stored token's access token prefixed with the Bearer
		// scheme.
		assertEquals("Bearer " + AppPrefs.getStoredToken().getAccessToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
	}
}
