/*
 * Signs a user in through the shared account helpers and checks that the push topic set is written
 * to the preferences even though the messaging instance stays null. It then resumes the app twice,
 * so that it fetches two unread messages into the database and posts one status-bar notification
 * counting them. Last, it checks that logout clears the stored topics.
 */
package de.norlalin.htd.android.lib.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import de.norlalin.htd.android.lib.AccountJobsBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppPrefs;

/** Push topics (the Firebase library is absent here) and the app's own status-bar notifications. */
public class FirebaseMessagingHelperTest extends AccountJobsBase {

	@Test
	public void loginSubscribesTheUsersTopicsAndMessagesAreNotified() throws Exception {
		server.addUser("015199990008", "1357");
		startInRegion();
		login("015199990008", "1357");
		// The messaging instance is null here, so the topic set checked next is read from the
		// preferences, not from a live subscription.
		assertNull(FirebaseMessagingHelper.getInstance().firebaseMessaging);
		assertEquals(new HashSet<>(Arrays.asList("ALL", "015199990008", "54")), AppPrefs.getPreferences().getStringSet("topics", null));
		// the resumed app fetches the user's news (two unread messages) and notifies them
		controller.pause().resume();
		waitFor("news", () -> HandyTicketDatabase.getInstance(controller.get()).getMessages(true).size() == 2);
		// This second pause and resume comes after the wait has confirmed two stored messages, and
		// the notification read next carries that count as "2 ".
		controller.pause().resume();
		NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(19023406);
		assertEquals("2 " + controller.get().getString(R.string.notify_nachrichten), String.valueOf(shadowOf(n).getContentText()));
		// logging out leaves the topics
		AppPrefs.logout();
		// After logout the preferences hold no topic set, so the read falls back to its null
		// default.
		assertNull(AppPrefs.getPreferences().getStringSet("topics", null));
	}
}
