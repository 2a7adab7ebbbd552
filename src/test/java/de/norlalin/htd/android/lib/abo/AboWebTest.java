package de.norlalin.htd.android.lib.abo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;

public class AboWebTest extends ServiceJobsTestBase {

	@Test
	public void portalPageKeepsLinksAndBlocksBackAfterSuccess() throws Exception {
		loggedInAt54();
		switchRegion("Nordhainer Verkehrsgemeinschaft");
		drawer("Deutschland-Abo verwalten");
		waitForScreen(AboDTManagementFragment.class);
		clickText("Abo bestellen");
		assertTrue(currentFragment() instanceof AboWebFragment);
		WebView web = currentFragment().requireView().findViewById(R.id.webView1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String base = shadowOf(web).getLastLoadedUrl();
		assertTrue(base, base.endsWith("/api/oauth/web-view/de/order"));
		// Phone links go to the dialer, not into the page.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0123456"));
		Intent dial = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// A portal step loads in the page; back steps back through it.
		assertFalse(client.shouldOverrideUrlLoading(web, base + "/step2"));
		web.loadUrl(base + "/step2");
		shadowOf(web).setCanGoBack(true);
		assertTrue(keyBack(web));
		// After the order's status page, back leaves the page instead of returning to the form.
		assertFalse(client.shouldOverrideUrlLoading(web, base + "/7/status"));
		assertFalse(keyBack(web));
	}

	private static boolean keyBack(WebView web) {
		// The key as the WebView hands it to its key listener.
		Object info = org.robolectric.util.ReflectionHelpers.getField(web, "mListenerInfo");
		android.view.View.OnKeyListener keys = org.robolectric.util.ReflectionHelpers.getField(info, "mOnKeyListener");
		return keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
