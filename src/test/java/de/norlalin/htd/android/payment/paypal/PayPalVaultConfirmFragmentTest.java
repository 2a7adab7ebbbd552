package de.norlalin.htd.android.payment.paypal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.PurchaseTestBase;

/** PayPal through Braintree: the PayPal service is out of reach here, so the path ends where the SDK reports that. */
public class PayPalVaultConfirmFragmentTest extends PurchaseTestBase {

	@Test
	public void payPalWithoutAgreementIsAddedAndWithAgreementEndsAtTheSdk() throws Exception {
		toMainMenu();
		signIn(newUser(), "1234", "home");
		drawer(R.id.btn_Konto);
		clickText("Persönliche Angaben");
		completePersonalData(true);
		// back in the app after leaving it: its background requests keep the region's features
		controller.pause().resume();
		settle();
		drawer(R.id.btn_Konto);
		clickText("Zahlungsmittel");
		clickText("Zahlungsmittel hinzufügen");
		clickText("PayPal");
		assertTrue(currentFragment() instanceof PayPalVaultConfirmFragment);
		// without saving the account for later (no billing agreement) the method is added at once
		clickText("Hinzufügen");
		assertTrue(screenTexts().toString(), screenTexts().contains("PayPal"));
		// saving it for later needs the Braintree SDK, whose PayPal service is out of reach here
		clickDialogButton("OK");
		clickText("Zahlungsmittel hinzufügen");
		clickText("PayPal");
		((android.widget.CompoundButton) currentFragment().getView().findViewById(R.id.switch_vault)).setChecked(true);
		clickText("Hinzufügen");
		waitFor("SDK error", () -> dialogTexts().toString().contains("Request for configuration has failed"));
		assertTrue(currentFragment() instanceof PayPalVaultConfirmFragment);
	}
}
