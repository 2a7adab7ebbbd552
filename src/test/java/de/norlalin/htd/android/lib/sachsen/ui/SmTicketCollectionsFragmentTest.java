/*
 * Buys a connection offer end to end. A payment method and a login are set up, the region is
 * switched, two stops are picked and the first connection found is opened. The passenger count is
 * set to 2 and the offer chosen. The buy button is then pressed twice: first for the price check
 * and stored payment method, then for the passenger-data dialog, where the second traveller is
 * typed in. The test server is set to paying just before the last confirmation, and the ticket
 * list is then checked for both travellers and the total.
 */
package de.norlalin.htd.android.lib.sachsen.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import de.norlalin.htd.android.lib.AuskunftMainFragment;
import de.norlalin.htd.android.lib.ServiceJobsTestBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.vba.VbaConnectionFragment;

@Config(qualifiers = "w400dp-h1600dp")
public class SmTicketCollectionsFragmentTest extends ServiceJobsTestBase {

	/**
	 * Opens the stop input for a field, types the name, waits until it is shown, then clicks the
	 * first list row whose texts contain it; no matching row fails with the list's texts.
	 */
	private void pickStop(int fieldId, String stop) throws Exception {
		clickId(fieldId);
		((android.widget.TextView) controller.get().findViewById(R.id.inputHst)).setText(stop);
		// Advancing the main looper clock by two seconds lets delayed search work posted after
		// typing run.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		settle();
		waitShows(stop);
		android.view.ViewGroup list = controller.get().findViewById(R.id.point_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(stop)) {
				list.getChildAt(i).performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no stop " + stop + " in " + texts(list));
	}

	@Test
	public void buysTheSachsenMobilOfferForAConnection() throws Exception {
		givePaymentMethod(DEMO, "POSTDD");
		loggedInAt54();
		// the Nordhain region sells through the price engine: its connections carry the SachsenMobil menu
		switchRegion("Nordhainer Verkehrsgemeinschaft");
		clickText("Auskunft");
		waitForScreen(AuskunftMainFragment.class);
		clickText("Verbindungen");
		pickStop(R.id.vba_start_edittext, "Rathaus");
		pickStop(R.id.vba_destination_edittext, "Schule");
		clickId(R.id.vba_suche_button);
		android.widget.ListView result = controller.get().findViewById(R.id.lv_vba_result);
		waitFor("connections", () -> result.getChildCount() > 0);
		// Clicks the first result row with its position and item id, as a tap on that connection
		// would.
		result.performItemClick(result.getChildAt(0), 0, result.getItemIdAtPosition(0));
		settle();
		waitForScreen(VbaConnectionFragment.class);
		clickId(R.id.continue_btn);
		waitForScreen(PassengerCountFragment.class);
		((de.norlalin.htd.android.lib.ui.view.CounterView) currentFragment().requireView().findViewById(R.id.passenger_counter)).setValue(2);
		clickId(R.id.nextBtn);
		waitForScreen(PpeMenuFragment.class);
		clickId(R.id.nextBtn);
		waitForScreen(OffersOverviewFragment.class);
		assertTrue(screenTexts().toString(), screenTexts().contains("12,00 Euro"));
		tapRow("Einzelfahrt fuer 2 Person(en)");
		waitForScreen(SmTicketCollectionsFragment.class);
		assertTrue(screenTexts().contains("2 Tickets: 12.00 Euro"));
		// the price check, then the stored payment method
		clickId(R.id.btn_Kaufen);
		waitShows("Gesamtpreis: 12.00 Euro");
		waitShows("Lastschrift");
		// The sleep gives background work real time to finish, and settle then runs what it posted
		// to the main thread.
		Thread.sleep(1500);
		settle();
		// passenger data: the main traveller comes from the account, the second one is typed in
		clickId(R.id.btn_Kaufen);
		Thread.sleep(1500);
		settle();
		waitShows("Reisende 2");
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		androidx.recyclerview.widget.RecyclerView rows = d.findViewById(R.id.passenger_data_list);
		// Row 1 is the second traveller; row 0 is filled from the account.
		android.view.View second = rows.getChildAt(1);
		((android.widget.TextView) second.findViewById(R.id.passenger_name)).setText("Max");
		((android.widget.TextView) second.findViewById(R.id.passenger_lastname)).setText("Muster");
		// Payment is accepted only from here on, so the earlier steps cannot complete a purchase.
		server.setPaying(true);
		d.findViewById(R.id.nextBtn).performClick();
		settle();
		// Leaving the collection screen marks the purchase as done.
		waitFor("purchase", () -> !(currentFragment() instanceof SmTicketCollectionsFragment));
		settle();
		// the bought ticket is listed with both travellers (the account holder and the one typed in)
		// and the price of both
		assertTrue(screenTexts().toString(), screenTexts().contains("SachsenMobil Einzelfahrt Preisstufe 2 SachsenMobil Erika Beispiel, Max Muster")
				&& screenTexts().contains("12,00 EUR"));
	}
}
