/*
 * Feeds parsed service answers through ProcessDataHandler.handleResponse and checks what each kind
 * of answer leaves behind: an ErrorResponse that can be taken once through takeErrorResponse or
 * takeErrorText, a pending message in AuskunftManager, nothing at all, or a news message stored in
 * the database. The handle helper builds the request that tells the handler which process and
 * payload the answer belongs to, so the same error answer is routed differently depending on the
 * process name.
 */
package de.norlalin.htd.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import de.norlalin.htd.android.lib.AppTestBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.network.ErrorResponse;
import de.norlalin.htd.android.lib.network.ServiceRequest;
import de.norlalin.htd.android.lib.network.XmlResponseParser;

/** How ProcessDataHandler.handleResponse turns answers into the error state the screens read. */
public class ProcessDataHandlerTest extends AppTestBase {

	/**
	 * A null xml is passed on as a null answer instead of being parsed; only the process and
	 * payload of the request vary, and the other constructor arguments are the same for every
	 * call.
	 */
	private static void handle(String xml, String process, String payload) {
		ProcessDataHandler.handleResponse(xml == null ? null : XmlResponseParser.parse(xml),
				new ServiceRequest(process, payload, null, "", null, false));
	}

	@Test
	public void errorsReachTheErrorGettersOnce() throws Exception {
		// error attribute with text and code: the code element wins over the attribute
		handle("<mserviceResponse error=\"1\"><error>PIN falsch</error><code>17</code></mserviceResponse>", "web.SyncStoreProzess", "<syncStore/>");
		ErrorResponse error = ProcessDataHandler.takeErrorResponse();
		assertEquals("PIN falsch", error.getErrorText());
		assertEquals(17, error.getCode());
		// A second take returns null, so the first read consumes the error and a screen cannot
		// show it twice.
		assertNull(ProcessDataHandler.takeErrorResponse());

		// no text: the generic title
		handle("<mserviceResponse error=\"3\"><error/></mserviceResponse>", "web.SyncStoreProzess", "<syncStore/>");
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.title_Fehler), ProcessDataHandler.takeErrorText());

		// an exception inside a page
		handle("<mserviceResponse><process id=\"proc01\"><page><exception><code>5</code><text>Kein Guthaben</text></exception></page></process></mserviceResponse>",
				"web.SyncStoreProzess", "<syncStore/>");
		assertEquals("Kein Guthaben", ProcessDataHandler.takeErrorText());

		// timetable errors go to the timetable, template version errors are dropped
		handle("<mserviceResponse error=\"1\"><error>Keine Verbindung</error></mserviceResponse>", "generic.AuskunftProzess", "<x/>");
		// Both reads matter: the error must not reach the generic error getters and must reach the
		// timetable instead.
		assertNull(ProcessDataHandler.takeErrorResponse());
		assertEquals("Keine Verbindung", AuskunftManager.takePendingMessage());
		// This process together with the downloadVersionTemplate payload marks a template version
		// request, whose error leaves nothing to take.
		handle("<mserviceResponse error=\"1\"><error>egal</error></mserviceResponse>", "generic.DownloadProzess", "<downloadVersionTemplate kvpId=\"54\"/>");
		assertNull(ProcessDataHandler.takeErrorResponse());

		// no answer at all reads as the timeout; an unknown process answer is no error
		handle(null, "web.SyncStoreProzess", "<syncStore/>");
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.msg_Timeout), ProcessDataHandler.takeErrorText());
		handle("<mserviceResponse><process id=\"proc01\"><page><unbekanntResponse a=\"1\"/></page></process></mserviceResponse>", "web.SyncStoreProzess", "<syncStore/>");
		assertNull(ProcessDataHandler.takeErrorResponse());
	}

	@Test
	public void newsAnswerStoresMessages() throws Exception {
		handle("<mserviceResponse><process id=\"proc01\"><page><manageNewsProzessResponse><news><title>Streik</title><text>Am Montag fahren keine Busse</text></news>"
				+ "</manageNewsProzessResponse></page></process></mserviceResponse>", "generic.ManageNewsProzess", "<manageNews/>");
		de.norlalin.htd.android.lib.dbobj.Message stored = de.norlalin.htd.android.lib.database.HandyTicketDatabase
				.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getMessages(true).iterator().next();
		assertEquals("Streik", stored.getTitle());
		assertEquals("Am Montag fahren keine Busse", stored.getText());
	}
}
