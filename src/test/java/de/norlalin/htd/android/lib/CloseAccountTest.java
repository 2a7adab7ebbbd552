/*
 * Deletes a signed-in account through the close-account process and checks the whole round: the
 * server no longer knows the user's PIN and a success dialog appears. After it is confirmed, the
 * local database holds no user id and the main menu stays shown.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.CredentialStore;

/**
 * Account deletion: nothing in the app sends web.CloseAccountProcess, so the test sends it for the
 * main menu, whose result handler is the job's end.
 */
public class CloseAccountTest extends AccountJobsBase {

	@Test
	public void closedAccountIsConfirmedAndLoggedOut() throws Exception {
		server.addUser("015199990001", "4321");
		startInRegion();
		login("015199990001", "4321");
		assertTrue(currentFragment() instanceof MainMenuFragment);
		// The main menu fragment is passed as the request's session, so its result handling shows
		// the confirmation; the stored PIN is sent as client id.
		RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
				.setSession((MainMenuFragment) currentFragment())
				.setProcessName("web.CloseAccountProcess")
				.setClientId(CredentialStore.getStoredPin()).build());
		waitFor("confirmation", () -> dialog() != null && dialogTexts().contains(controller.get().getString(R.string.ent_delete_success)));
		assertNull(server.pinOf("015199990001"));
		ok();
		assertFalse(HandyTicketDatabase.getInstance(controller.get()).hasUid());
		assertTrue(currentFragment() instanceof MainMenuFragment);
	}
}
