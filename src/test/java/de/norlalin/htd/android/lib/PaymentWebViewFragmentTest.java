/*
 * Opens the payment provider's page as the add-payment screen does: a direct add request yields a
 * redirect URL, and PaymentWebViewFragment shows it. The test hands the page's end addresses to
 * the WebView client, first cancel and then confirm, each with the customer id from the loaded
 * URL. It then fetches the payment methods and counts exactly one card.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;

import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

/** The payment provider's page, as AddPaymentFragment opens it with the redirect URL of the add request. */
public class PaymentWebViewFragmentTest extends AccountJobsBase {

	/** Starts adding a card as AddPaymentFragment does and opens the provider page. */
	private WebView openProviderPage() throws Exception {
		// Cleared first so the wait below sees the redirect of this request, not one left from an
		// earlier request.
		ProcessDataHandler.redirectUrl = null;
		RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder().setSession((MainMenuFragment) currentFragment())
				.setProcessName("web.AddPaymentMethodUnifiedProcess").setPayload("<logpayPaymentMethod>POSTCC</logpayPaymentMethod>")
				.setClientId(CredentialStore.getStoredPin()).build());
		waitFor("redirect", () -> ProcessDataHandler.getRedirectUrl() != null);
		navigator().showFragment(PaymentWebViewFragment.newInstance(ProcessDataHandler.getRedirectUrl(), "POSTCC"));
		settle();
		WebView web = controller.get().findViewById(R.id.webView1);
		// The fragment must load exactly the redirect URL.
		assertEquals(ProcessDataHandler.getRedirectUrl(), shadowOf(web).getLastLoadedUrl());
		return web;
	}

	@Test
	public void providerPageConfirmsOrCancelsTheCustomer() throws Exception {
		server.addUser("015199990007", "2468");
		startInRegion();
		login("015199990007", "2468");
		// the page ends on the cancel address: the pending customer is dropped
		WebView web = openProviderPage();
		// The provider page carries the pending customer's id in the kundeId query parameter, and
		// the end address must repeat it.
		String kunde = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("kundeId");
		// True means the client handled the address itself instead of the WebView loading it; the
		// fragment is then left.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/logpay/cancel?kundeId=" + kunde));
		waitFor("back", () -> !(currentFragment() instanceof PaymentWebViewFragment));
		// the page ends on the confirm address: the card is added
		web = openProviderPage();
		kunde = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("kundeId");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/logpay/confirm?kundeId=" + kunde));
		waitFor("back", () -> !(currentFragment() instanceof PaymentWebViewFragment));
		// A dialog containing Fehler would mean the confirm failed.
		assertFalse(dialog() != null && dialogTexts().contains("Fehler"));
		// Cleared so the wait below sees only the answer of this fetch.
		ProcessDataHandler.paymentMethodsResponse = null;
		RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder().setSession((de.norlalin.htd.android.lib.network.DownloadCallback) currentFragment())
				.setProcessName("web.FetchPaymentMethodsUnifiedProcess").setClientId(CredentialStore.getStoredPin()).build());
		waitFor("methods", () -> ProcessDataHandler.getPaymentMethods() != null);
		// Only the confirmed card is on file; the cancelled customer added none.
		assertEquals(1, ProcessDataHandler.getPaymentMethods().getLogPayMethods().size());
	}
}
