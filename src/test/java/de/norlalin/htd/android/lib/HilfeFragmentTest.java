package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Shadows;

/** A11: help, legal and service pages shown in the WebFragment. */
public class HilfeFragmentTest extends CoreJobTestBase {

	@Test
	public void legalPageOpensInTheWebView() throws Exception {
		startInTalbach();
		drawerClick("Hilfe");
		clickText("AGB");
		assertTrue(currentFragment() instanceof WebFragment);
		WebView web = currentFragment().getView().findViewById(R.id.webView1);
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/portals/web/x/agb.html"));
		back();
		assertTrue(currentFragment() instanceof HilfeFragment);
	}
}
