/*
 * Exercises the database that getInstance returns for the Robolectric application. It covers
 * tickets built from XML answers, favourites, messages and config values. The assertions depend on
 * its list order, on storing the same key twice updating rather than adding, and on the expiry
 * cleanup clearing barcodes.
 */
package de.norlalin.htd.android.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.norlalin.htd.android.lib.AppTestBase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.network.XmlResponseParser;

/** Tickets, favourites, messages and config values: stored, read back, updated and deleted. */
public class HandyTicketDatabaseTest extends AppTestBase {

	private static HandyTicketDatabase db() {
		return HandyTicketDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a Ticket2 for region 54 from an XML answer. It was bought boughtAgo ms before now and
	 * is valid until now plus endsInMillis, both as local yyyy-MM-ddTHH:mm:ss text. A negative
	 * endsInMillis gives a ticket that has already ended.
	 */
	private static Ticket2 ticket(String id, String description, String barcode, long endsInMillis, long boughtAgo) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
		long now = System.currentTimeMillis();
		return new Ticket2(XmlResponseParser.parse("<berechtigung><ticketID>" + id + "</ticketID><sekundaerKvp>54</sekundaerKvp><pv>0</pv>"
				+ "<beschreibung>" + description + "</beschreibung><barcode>" + barcode + "</barcode>"
				+ "<berechtigungsDate>" + f.format(new Date(now - boughtAgo)) + "</berechtigungsDate>"
				+ "<gueltigkeitsEnde>" + f.format(new Date(now + endsInMillis)) + "</gueltigkeitsEnde></berechtigung>"));
	}

	/**
	 * Ticket ids in the order getAllTickets returns them, because the test compares that order.
	 */
	private static List<String> ticketIds() {
		List<String> ids = new ArrayList<>();
		for (Ticket2 t : db().getAllTickets()) {
			ids.add(t.getTicketId());
		}
		return ids;
	}

	@Test
	public void ticketsAreStoredUpdatedExpiredAndDeleted() throws Exception {
		assertTrue(db().storeTicket(ticket("T1", "Einzelfahrt", "QkFSQ09ERQ==", 3600000, 60000)));
		// T2 ended 5 hours ago and T3 3 hours ago, one on each side of the four-hour limit used
		// below.
		assertTrue(db().storeTicket(ticket("T2", "Tageskarte", "QkFSQ09ERQ==", -5 * 3600000, 7200000)));
		assertTrue(db().storeTicket(ticket("T3", "Wochenkarte", "QkFSQ09ERQ==", -3 * 3600000, 3600000)));
		// the same id again updates the row
		db().storeTicket(ticket("T1", "Einzelfahrt Talbach", "QkFSQ09ERQ==", 3600000, 60000));
		assertEquals("Einzelfahrt Talbach", db().getTicketByTicketId("T1").getDescription());
		// T1 was bought 1 min ago, T3 1 h ago and T2 2 h ago, so T1, T3, T2 is newest purchase
		// first and also latest end first. The test does not tell the two orders apart.
		assertEquals(java.util.Arrays.asList("T1", "T3", "T2"), ticketIds());

		// more than four hours past its end the barcode goes; the ticket stays, listed after the others
		db().deleteExpiredTickets(Calendar.getInstance());
		// T2, 5 h past its end, has its barcode cleared to an empty string; T3, 3 h past, keeps
		// it.
		assertEquals("", db().getTicketByTicketId("T2").getBarcode());
		assertEquals("QkFSQ09ERQ==", db().getTicketByTicketId("T3").getBarcode());
		assertEquals(java.util.Arrays.asList("T1", "T3", "T2"), ticketIds());
		// Only T1 and T3 still carry a barcode.
		assertEquals(2, db().getBarcodeTicketIds().size());

		db().deleteTicket("T1");
		assertNull(db().getTicketByTicketId("T1"));
		// T2 and T3 remain, T2 without its barcode.
		assertEquals(2, ticketIds().size());
	}

	@Test
	public void aFavouriteIsReadBackWithItsCreationTime() throws Exception {
		// The creation time is set through the builder and must come back to the millisecond.
		long created = System.currentTimeMillis();
		KvpEntry fav = talbachFavourite(new KvpEntry.Builder().setDateCreation(created));
		assertTrue(db().storeFavorite(fav));
		assertEquals(created, db().getFavoritesByDate().iterator().next().getDateCreation());
	}

	@Test
	public void favouritesMessagesAndConfig() throws Exception {
		KvpEntry fav = talbachFavourite(new KvpEntry.Builder());
		assertTrue(db().storeFavorite(fav));
		// same name, region and type: updated, not inserted twice
		fav.setDescription("Talbach Mitte");
		// storeFavorite returns true when it inserted and false when it updated an existing row.
		assertFalse(db().storeFavorite(fav));
		assertEquals(1, db().getFavoritesUnsorted().size());
		KvpEntry stored = db().getFavoritesUnsorted().iterator().next();
		assertEquals("Talbach Mitte", stored.getDescription());
		assertTrue(db().existsFavorite(fav));
		// Deletes by the id of the row as read back, not by the object built locally.
		db().deleteFavoriteById(stored.getId());
		assertTrue(db().getFavoritesUnsorted().isEmpty());

		db().insertMessage(new Message("Streik", "Am Montag", false));
		db().insertMessage(new Message("Baustelle", "Linie 12", false));
		// setRead only changes the object in hand. Afterwards getMessages(true) must still return
		// one message and getAllMessages both.
		Message first = db().getMessages(true).iterator().next();
		first.setRead(true);
		assertEquals(1, db().getMessages(true).size());
		assertEquals(2, db().getAllMessages().size());
		db().deleteMessage(first);
		assertEquals(1, db().getAllMessages().size());

		db().setConfigValue("uid", "015112345678");
		// A second value for the same key replaces the first.
		db().setConfigValue("uid", "015199999999");
		assertEquals("015199999999", db().getConfigValue("uid"));
		assertTrue(db().hasUid());
		// resetConfig removes the uid and, as the last check shows, the messages too.
		db().resetConfig();
		assertFalse(db().hasUid());
		assertTrue(db().getAllMessages().isEmpty());
	}

	/**
	 * Builds a favourite for region 54, type 4, display name Hauptbahnhof and description Talbach,
	 * with an empty version and minimal XML. The caller's builder supplies the other fields, such
	 * as the creation time.
	 */
	private static KvpEntry talbachFavourite(KvpEntry.Builder builder) {
		KvpEntry fav = new KvpEntry(builder);
		fav.setKvpId(54);
		fav.setType(4);
		fav.setDispName("Hauptbahnhof");
		fav.setDescription("Talbach");
		fav.setVersion("");
		fav.setXmlData("<a/>");
		return fav;
	}
}
