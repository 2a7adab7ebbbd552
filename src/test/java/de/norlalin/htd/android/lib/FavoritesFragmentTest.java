package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

import de.norlalin.htd.android.lib.dbobj.KvpEntry;

/** A9: the favourites list and deleting a favourite from its popup. */
public class FavoritesFragmentTest extends CoreJobTestBase {

	@Test
	public void storedFavouriteIsListedAndDeleted() throws Exception {
		startInTalbach();
		KvpEntry fav = new KvpEntry(new KvpEntry.Builder());
		fav.setKvpId(54);
		fav.setType(4);
		fav.setDispName("Hauptbahnhof");
		fav.setDescription("Talbach");
		fav.setVersion("");
		fav.setXmlData("");
		db().storeFavorite(fav);

		drawerClick("Favoriten");
		assertTrue(currentFragment() instanceof FavoritesFragment);
		waitFor("favourite listed", () -> screenTexts().contains("Hauptbahnhof"));
		ListView list = currentFragment().getView().findViewById(R.id.main_listview);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		settle();
		clickInDialog(controller.get().getString(R.string.polish_command_delete));
		waitFor("favourite deleted", () -> db().getFavoritesUnsorted().isEmpty());
		assertTrue(!screenTexts().contains("Hauptbahnhof"));
	}
}
