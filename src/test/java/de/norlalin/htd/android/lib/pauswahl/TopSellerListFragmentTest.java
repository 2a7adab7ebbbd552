package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Top sellers at my location: the location comes from the platform, which asks for the permission first. */
public class TopSellerListFragmentTest extends PurchaseTestBase {

	@Test
	public void topSellersAskForTheLocation() throws Exception {
		toMainMenu();
		clickText("Ticket kaufen");
		clickText("Topseller");
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
		assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
		shadowOf(controller.get()).grantPermissions(asked.requestedPermissions);
		controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		settle();
		// no location provider here: no position arrives, so no top-seller request goes out and the list stays
		assertTrue(currentFragment() instanceof ProductSelectionFragment);
	}
}
