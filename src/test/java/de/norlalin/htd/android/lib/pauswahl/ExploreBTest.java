package de.norlalin.htd.android.lib.pauswahl;

import org.junit.Test;
import de.norlalin.htd.android.lib.R;

public class ExploreBTest extends PurchaseTestBase {
	void tryClick(String t) { try { clickText(t); } catch (Throwable e) { System.out.println("### fail " + e); } dump("after " + t); }
	@Test
	public void settings() throws Exception {
		toMainMenu();
		signIn(DEMO, "1234", "home");
		drawer(R.id.btn_Konto);
		dump("settings");
		tryClick("Persönliche Angaben");
		controller.get().onBackPressed(); settle();
		tryClick("Sicherheit");
		tryClick("Kontrollmedium");
		controller.get().onBackPressed(); settle();
		dump("back");
	}
	@Test
	public void register() throws Exception {
		toMainMenu();
		toPaymentScreen();
		tryClick("Mit Registrierung kaufen");
		android.view.View v = currentFragment().getView();
		System.out.println("### edits " + texts(v));
	}
}
