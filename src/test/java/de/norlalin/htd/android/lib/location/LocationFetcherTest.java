package de.norlalin.htd.android.lib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TimetableTestBase;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.vba.VbaStartFragment;

public class LocationFetcherTest extends TimetableTestBase {

	private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

	@Test
	public void currentLocationAsksForPermissionThenEndsWhereThePlatformHasNoProvider() throws Exception {
		openHub();
		// a tariff whose connection search offers "current location" (VBA item flag 8)
		AppConfig.getInstance(controller.get()).getVbaItems()[0].type |= 8;
		clickText("Verbindungen");
		click(R.id.vba_start_edittext);
		click(R.id.btnLocalize);
		assertEquals(java.util.Arrays.asList(FINE), java.util.Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));

		// denied: the app says it has no permission
		controller.get().onRequestPermissionsResult(1, FINE, new int[] {-1});
		settle();
		Dialog denied = ShadowDialog.getLatestDialog();
		assertTrue(texts(denied.getWindow().getDecorView()).contains("Die App hat keine Berechtigung für den Standort."));
		denied.dismiss();

		// granted: the working dialog shows while the location settings are checked; without Play
		// services the check fails and the dialog closes, no point is set
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		controller.get().onRequestPermissionsResult(1, FINE, new int[] {0});
		settle();
		Dialog working = ShadowDialog.getLatestDialog();
		assertTrue(texts(working.getWindow().getDecorView()).contains("Wird bearbeitet …"));
		assertFalse(working.isShowing());
		assertTrue(currentFragment() instanceof VbaStartFragment);
		assertFalse(AuskunftManager.isStartValid());
	}
}
