/*
 * Stores a favourite, opens the favourites list from the drawer, and deletes the entry through the
 * popup that a long press opens, checking both the database and the screen.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;


/** The favourites list and deleting a favourite from its popup. */
public class FavoritesFragmentTest extends CoreJobTestBase {

	@Test
	public void storedFavouriteIsListedAndDeleted() throws Exception {
		startInTalbach();
		storeTalbachFavourite();

		drawerClick("Favoriten");
		assertTrue(currentFragment() instanceof FavoritesFragment);
		waitFor("favourite listed", () -> screenTexts().contains("Hauptbahnhof"));
		ListView list = currentFragment().getView().findViewById(R.id.main_listview);
		// The list's long-click listener is called directly with the first row and position 0,
		// which opens the popup.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		settle();
		clickInDialog(controller.get().getString(R.string.polish_command_delete));
		// The deletion is checked in the database first, and only then on the screen.
		waitFor("favourite deleted", () -> db().getFavoritesUnsorted().isEmpty());
		assertTrue(!screenTexts().contains("Hauptbahnhof"));
	}
}
