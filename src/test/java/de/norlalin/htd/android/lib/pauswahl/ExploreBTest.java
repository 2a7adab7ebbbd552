package de.norlalin.htd.android.lib.pauswahl;

import org.junit.Test;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.MainMenuFragment;

public class ExploreBTest extends PurchaseTestBase {
	void tryClick(String t) { try { clickText(t); } catch (Throwable e) { System.out.println("### fail " + e); } dump("after " + t); }
	@Test
	public void b11() throws Exception {
		toMainMenu();
		signIn(newUser(), "1234", "home");
		drawer(R.id.btn_Konto);
		clickText("Persönliche Angaben");
		completePersonalData(false);
		drawer(R.id.btn_Home);
		toPaymentScreen();
		tryClick("Kreditkarte");
		enterPin("1234");
		dump("after pin");
		((android.widget.CheckBox) currentFragment().getView().findViewById(R.id.agb_accept_terms)).setChecked(true);
		tryClick("Weiter");
		android.webkit.WebView wv = find(controller.get().getWindow().getDecorView(), android.webkit.WebView.class);
		System.out.println("### web " + (wv == null ? null : org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl()));
	}
}
