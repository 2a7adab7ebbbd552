/*
 * Checks server switching from the drawer in a build whose configured targetUrl is a beta host.
 * The screen shows that host's data portal URL, and a typed host is added to the list with an http
 * scheme. Picking that entry stores it as serverUrl and updates the shown URL.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;

public class ChangeServerFragmentTest extends AccountJobsBase {

	/**
	 * The test rewrites targetUrl and picks another server, so ManifestConfig.metaData and the
	 * cached server URL are cleared for the next test to read its configuration afresh.
	 */
	@After
	public void backToTheStandIn() {
		ManifestConfig.metaData = null;
		ServerUrls.cachedServerUrl = "";
	}

	@Test
	public void aTestBuildSwitchesServerFromTheDrawer() throws Exception {
		// a test build: its configured host is the beta host (the stand-in serves it over TLS)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putString("targetUrl", "https://beta.mobilefare.example");
		startInRegion();
		clickText("Server wechseln");
		assertTrue(currentFragment() instanceof ChangeServerFragment);
		assertEquals("https://beta.mobilefare.example/portals/dataportal",
				((TextView) controller.get().findViewById(R.id.current_server)).getText().toString());
		type(R.id.server_input, "dev.mobilefare.example");
		controller.get().findViewById(R.id.btn_add_server).performClick();
		settle();
		clickText("http://dev.mobilefare.example");
		assertEquals("http://dev.mobilefare.example", AppPrefs.getPreferences().getString("serverUrl", ""));
		assertEquals("http://dev.mobilefare.example/portals/dataportal",
				((TextView) controller.get().findViewById(R.id.current_server)).getText().toString());
	}
}
