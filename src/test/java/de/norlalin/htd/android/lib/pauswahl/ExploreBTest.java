package de.norlalin.htd.android.lib.pauswahl;

import org.junit.Test;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.MainMenuFragment;

public class ExploreBTest extends PurchaseTestBase {
	void tryClick(String t) { try { clickText(t); } catch (Throwable e) { System.out.println("### fail " + e); } dump("after " + t); }
	@Test
	public void b9() throws Exception {
		toMainMenu();
		signIn(newUser(), "1234", "home");
		drawer(R.id.btn_Konto);
		clickText("Persönliche Angaben");
		completePersonalData(true);
		dump("pd");
		drawer(R.id.btn_Konto);
		tryClick("Zahlungsmittel");
		tryClick("Zahlungsmittel hinzufügen");
		tryClick("PayPal");
		settle(); settle();
		dump("paypal");
		for (android.view.View b : new android.view.View[]{controller.get().findViewById(R.id.btn_confirm), controller.get().findViewById(R.id.button_action)}) if (b != null) { b.performClick(); settle(); settle(); dump("clicked"); }
	}
	@Test
	public void b4() throws Exception {
		toMainMenu();
		tryClick("Ticket kaufen");
		tryClick("Topseller");
		System.out.println("### perms " + org.robolectric.Shadows.shadowOf(controller.get()).getLastRequestedPermission());
	}
}
