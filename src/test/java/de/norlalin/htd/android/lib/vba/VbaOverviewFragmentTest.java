/*
 * Drives the connection result list through a request for later connections and the favourite
 * toggle, then reopens the saved favourite from the drawer. The steps share one database and one
 * screen, so their order matters: the count checks rely on no favourite existing before the first
 * tap.
 */
package de.norlalin.htd.android.lib.vba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TimetableTestBase;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;

public class VbaOverviewFragmentTest extends TimetableTestBase {

	@Test
	public void laterConnectionsAndTheConnectionFavourite() throws Exception {
		searchConnection("Hauptbahnhof", "Marktplatz");
		List<String> first = rows(R.id.lv_vba_result);
		click(R.id.btn_spaeter);
		// waitFor polls until the list has both changed and is not empty, because the later answer
		// is not there at once.
		waitFor("later connections", () -> !rows(R.id.lv_vba_result).equals(first) && !rows(R.id.lv_vba_result).isEmpty());
		List<String> later = rows(R.id.lv_vba_result);
		// the later list starts after the first departure shown before
		assertTrue(later.get(0).substring(0, 5).compareTo(first.get(0).substring(0, 5)) > 0 || later.get(0).compareTo(first.get(0)) != 0);
		// The later list starts at the first list's third row (index 2).
		assertEquals(first.get(2), later.get(0));

		HandyTicketDatabase db = HandyTicketDatabase.getInstance(controller.get());
		click(R.id.btn_als_favorit);
		KvpEntry[] favs = db.getFavoritesUnsorted().toArray(new KvpEntry[0]);
		assertEquals(1, favs.length);
		assertEquals(2, favs[0].getType());
		assertEquals("Hauptbahnhof#Marktplatz", favs[0].getDispName());
		assertTrue(favs[0].getXmlData().contains("<favorit>"));
		// a second tap takes it away again
		click(R.id.btn_als_favorit);
		// The second tap removes the same favourite instead of adding another one.
		assertEquals(0, db.getFavoritesUnsorted().size());

		// saved again, it opens from the favourites with its connections
		click(R.id.btn_als_favorit);
		drawer("Favoriten");
		clickText("Marktplatz");
		waitFor("connections of the favourite", () -> controller.get().findViewById(R.id.lv_vba_result) != null
				&& !rows(R.id.lv_vba_result).isEmpty());
	}
}
