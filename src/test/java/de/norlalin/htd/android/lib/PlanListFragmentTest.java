/*
 * Registers a PDF viewer with the package manager, opens the line plan list from the drawer, and
 * taps a plan. It then waits until the app starts a view intent for the plan, possibly wrapped in
 * a chooser, and checks the intent's action, PDF type and content URI.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Line plans: file list from the server, download, open in a viewer. */
public class PlanListFragmentTest extends CoreJobTestBase {

	@Test
	public void planIsDownloadedAndOpenedInAViewer() throws Exception {
		// a PDF viewer is installed on the device
		android.content.ComponentName viewer = new android.content.ComponentName("org.example.pdf", "org.example.pdf.View");
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
		startInTalbach();
		drawerClick("Auskunft");
		clickText("Linienpläne");
		assertTrue(currentFragment() instanceof PlanListFragment);
		waitFor("plans", () -> screenTexts().contains("Liniennetz Talbach"));
		clickText("Liniennetz Talbach");
		Intent[] view = new Intent[1];
		waitFor("viewer", () -> {
			// Drains every activity started since the last check and keeps the last view or
			// chooser intent, since other starts may be queued before it.
			for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
				if (Intent.ACTION_VIEW.equals(i.getAction()) || Intent.ACTION_CHOOSER.equals(i.getAction())) {
					view[0] = i;
				}
			}
			return view[0] != null;
		});
		// A chooser carries the actual view intent in EXTRA_INTENT.
		Intent open = Intent.ACTION_CHOOSER.equals(view[0].getAction()) ? view[0].getParcelableExtra(Intent.EXTRA_INTENT) : view[0];
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		// The file is handed over as a content URI, not as a file path.
		assertEquals("content", open.getData().getScheme());
	}
}
