package de.norlalin.htd.android.lib.pauswahl;

import org.junit.Test;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.MainMenuFragment;

public class ExploreBTest extends PurchaseTestBase {
	void tryClick(String t) { try { clickText(t); } catch (Throwable e) { System.out.println("### fail " + e); } dump("after " + t); }
	@Test
	public void b2() throws Exception {
		launch();
		clickText("Nordhainer Verkehrsgemeinschaft");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		tryClick("Ticket kaufen");
		tryClick("Zeitkarten");
		controller.get().onBackPressed(); settle();
		tryClick("Einzel- und Tagestickets");
		tryClick("Tageskarte");
	}
	@Test
	public void b4b13() throws Exception {
		toMainMenu();
		tryClick("Ticket kaufen");
		tryClick("Topseller");
		drawer(R.id.btn_Home);
		drawer(R.id.htd_frag_mobilepayment_purchase_btn);
		dump("b13");
	}
	@Test
	public void b11b9() throws Exception {
		toMainMenu();
		signIn(newUser(), "1234", "home");
		toPaymentScreen();
		tryClick("Kreditkarte");
		android.webkit.WebView wv = find(controller.get().getWindow().getDecorView(), android.webkit.WebView.class);
		System.out.println("### web " + (wv == null ? null : org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl()));
		drawer(R.id.btn_Home);
		toPaymentScreen();
		tryClick("Zum Kauf Zahlungsmittel hinzufügen");
		completePersonalData();
		tryClick("PayPal");
		settle();
		dump("paypal");
	}
}
