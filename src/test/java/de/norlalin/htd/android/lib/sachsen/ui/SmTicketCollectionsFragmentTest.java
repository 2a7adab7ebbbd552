package de.norlalin.htd.android.lib.sachsen.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import de.norlalin.htd.android.lib.AuskunftMainFragment;
import de.norlalin.htd.android.lib.JobsETestBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.vba.VbaConnectionFragment;

@Config(qualifiers = "w400dp-h1600dp")
public class SmTicketCollectionsFragmentTest extends JobsETestBase {

	private void pickStop(int fieldId, String stop) throws Exception {
		clickId(fieldId);
		((android.widget.TextView) controller.get().findViewById(R.id.inputHst)).setText(stop);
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
		clickText("Auskunft");
		waitForScreen(AuskunftMainFragment.class);
		clickText("Verbindungen");
		pickStop(R.id.vba_start_edittext, "Hauptbahnhof");
		pickStop(R.id.vba_destination_edittext, "Muehlweg");
		clickId(R.id.vba_suche_button);
		android.widget.ListView result = controller.get().findViewById(R.id.lv_vba_result);
		waitFor("connections", () -> result.getChildCount() > 0);
		result.performItemClick(result.getChildAt(0), 0, result.getItemIdAtPosition(0));
		settle();
		waitForScreen(VbaConnectionFragment.class);
		clickId(R.id.continue_btn);
		waitForScreen(PassengerCountFragment.class);
		System.out.println("SCREEN " + screenTexts());
		((de.norlalin.htd.android.lib.ui.view.CounterView) currentFragment().requireView().findViewById(R.id.passenger_counter)).setValue(2);
		clickId(R.id.nextBtn);
		waitForScreen(PpeMenuFragment.class);
		System.out.println("SCREEN " + screenTexts());
		clickId(R.id.nextBtn);
		waitForScreen(OffersOverviewFragment.class);
		System.out.println("SCREEN " + screenTexts());
		tapRow("Einzelfahrt fuer 2 Person(en)");
		waitForScreen(SmTicketCollectionsFragment.class);
		System.out.println("SCREEN " + screenTexts());
		clickId(R.id.btn_Kaufen);
		waitShows("Gesamtpreis");
		System.out.println("SCREEN2 " + screenTexts());
		Thread.sleep(1500);
		settle();
		System.out.println("SCREEN3 " + screenTexts());
		clickId(R.id.btn_Kaufen);
		Thread.sleep(1500);
		settle();
		System.out.println("SCREEN4 " + screenTexts() + " DIALOG " + dialogTexts());
	}
}
