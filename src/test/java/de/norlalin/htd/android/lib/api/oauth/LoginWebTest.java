/*
 * Tests the OAuth sign-in through the login WebView. A full sign-in stores a Bearer token and the
 * settings then offer sign-out. Only redirects to the auth callback are intercepted, and a code
 * the server does not know leaves no token and shows the server's reason. A token past its
 * lifetime is refreshed at the next server request and left alone while it is still valid. When
 * the refresh is refused, the old token is kept.
 */
package de.norlalin.htd.android.lib.api.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.SignedInTestBase;
import de.norlalin.htd.android.lib.util.AppPrefs;

public class LoginWebTest extends SignedInTestBase {

	@Test
	public void signInOnTheLoginPageStoresTheTokenAndSignsTheUserIn() throws Exception {
		startSignedIn("015112345678", "1234");
		Token token = AppPrefs.getStoredToken();
		assertEquals("Bearer", token.getTokenType());
		assertTrue(token.getAccessToken().length() > 50);
		drawer("Einstellungen");
		assertTrue(screenTexts().contains("Abmelden"));
	}

	@Test
	public void onlyTheCallbackIsTakenAndABadCodeSignsNobodyIn() throws Exception {
		launch();
		clickText("Verkehrsverbund Talbach");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		drawer("Einstellungen");
		clickText("Anmelden / Registrieren");
		WebView web = currentFragment().requireView().findViewById(R.id.web_view);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.contains("code_challenge_method=S256") && page.contains("redirect_uri=auth://callback"));
		// A URL that is not the callback returns false, so the WebView loads it itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "&error=x"));
		// The callback is intercepted, and its code is then exchanged with the server, which
		// refuses it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "auth://callback?code=unknown"));
		settle();
		assertNull(AppPrefs.getStoredToken());
		assertTrue(currentFragment() instanceof LoginWebFragment);
		// the server's reason is shown
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Code oder Token ungueltig"));
	}

	/** A server request with the stored token refreshes it once it has run out. */
	@Test
	public void anExpiredTokenIsRefreshedAtTheNextRequestAndAFailedRefreshKeepsIt() throws Exception {
		startSignedIn("015112345678", "1234");
		Token token = AppPrefs.getStoredToken();
		// Back-dates creation by 2 × 3600 × 1000 = 7,200,000 ms; the test relies on two hours
		// being beyond the token's lifetime.
		token.setDateCreation(System.currentTimeMillis() - 2 * 3600 * 1000L);
		AppPrefs.setToken(token);
		drawer("Einstellungen");
		// Opening the payment methods sends a request with the stored token, which triggers the
		// refresh.
		clickListItem("Zahlungsmittel");
		Token refreshed = AppPrefs.getStoredToken();
		assertNotEquals(token.getAccessToken(), refreshed.getAccessToken());
		// The refresh replaces the refresh token as well as the access token.
		assertNotEquals(token.getRefreshToken(), refreshed.getRefreshToken());
		// Still valid: no refresh.
		clickText("Kaufen");
		assertEquals(refreshed.getAccessToken(), AppPrefs.getStoredToken().getAccessToken());
		// Run out again, and the server no longer knows the refresh token: the token stays.
		refreshed.setDateCreation(System.currentTimeMillis() - 2 * 3600 * 1000L);
		// The server does not know this refresh token, so the refresh fails and the access token
		// must stay as it was.
		refreshed.setRefreshToken("revoked");
		AppPrefs.setToken(refreshed);
		drawer("Einstellungen");
		clickListItem("Zahlungsmittel");
		assertEquals(refreshed.getAccessToken(), AppPrefs.getStoredToken().getAccessToken());
	}
}
