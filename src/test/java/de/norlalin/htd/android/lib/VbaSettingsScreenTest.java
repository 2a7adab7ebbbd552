/*
 * Checks that the route type, the layout and the default town chosen on the app settings screen
 * are written to the preferences once the dialog shown on leaving is confirmed.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.util.AppPrefs;

public class VbaSettingsScreenTest extends AccountJobsBase {

	@Test
	public void routingPreferencesAreSavedWhenTheLeaveDialogIsConfirmed() throws Exception {
		startInRegion();
		clickText("Einstellungen");
		clickText("App-Einstellungen");
		assertTrue(currentFragment() instanceof VbaSettingsScreen);
		type(R.id.inputDefaultTown, "Talbach");
		controller.get().findViewById(R.id.btn_route_type).performClick();
		controller.get().findViewById(R.id.btn_vba_knoten).performClick();
		// Leaving the screen through the home button brings up the dialog; ok() confirms it, and
		// that is what writes the values.
		navigator().navigateToId(R.id.btn_Home, null);
		settle();
		ok();
		assertEquals(2, AppPrefs.getPreferences().getInt("VBA_SELECTED_ROUTE_TYPE", 0));
		assertEquals(2, AppPrefs.getPreferences().getInt("_DEFAULT_VBA_LAYOUT", 0));
		// The key for the default town carries the active region number, 54.
		assertEquals("Talbach", AppPrefs.getPreferences().getString("00054_DEFAULT_LOC", ""));
	}
}
