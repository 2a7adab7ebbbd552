/*
 * Saves a ticket while the app is closed, then checks that after a new launch the purchased
 * tickets list shows it, and that opening it renders HTML with the region name and price into the
 * detail WebView.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Shadows;

/** The purchased tickets list and showing a ticket from it. */
public class TicketListFragmentTest extends CoreJobTestBase {

	@Test
	public void storedTicketIsListedAndShownWithItsTemplate() throws Exception {
		startInTalbach();
		// The activity is destroyed before the ticket is saved, so the list built at the next
		// launch reads it.
		controller.pause().stop().destroy();
		saveTicket("T900002", "Tageskarte Talbach");
		launch();
		clickText("Meine Tickets");
		assertTrue(currentFragment() instanceof TicketListFragment);
		assertTrue(screenTexts().toString(), screenTexts().contains("Tageskarte Talbach"));

		clickText("Tageskarte Talbach");
		waitFor("ticket shown", () -> currentFragment() instanceof TicketDetailFragment);
		WebView web = currentFragment().getView().findViewById(R.id.webView1);
		// The template arrives through loadDataWithBaseURL; the shadow returns null until that
		// call happens.
		waitFor("template loaded", () -> Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Verkehrsverbund Talbach") && html.contains("Preis: 2,80"));
	}
}
