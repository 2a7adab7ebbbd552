/*
 * Helpers for tests that start on the main menu of region 54. Tests first call startInTalbach,
 * which launches the app fresh and taps the region; later helpers act on the activity in the
 * inherited controller, while run replaces that controller with a new shell built from a connector
 * intent. db and prefs reach the app singletons that the base class resets before each test.
 * saveTicket, storeTalbachFavourite and signIn put data in place the way outside apps or screens
 * do.
 */
package de.norlalin.htd.android.lib;

import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.FragmentActivity;

/** Starts the app as a first-time user does and picks the region Talbach (54), ending on the main menu. */
public abstract class CoreJobTestBase extends AppTestBase {

	protected FragmentActivity startInTalbach() throws Exception {
		FragmentActivity activity = launch();
		clickText("Verkehrsverbund Talbach");
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
		// An extra settle after the menu shows lets the background work it started finish before
		// the test acts.
		settle();
		return activity;
	}

	/** Opens the drawer and picks the entry with this title, as the user taps it. */
	protected void drawerClick(String title) throws InterruptedException {
		android.widget.ListView list = controller.get().findViewById(R.id.left_drawer);
		((HTDActivity) controller.get()).toggleDrawer();
		settle();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof java.util.Map && title.equals(((java.util.Map<?, ?>) item).get("title"))) {
				// A real row view from getView is passed, so item-click listeners that read the
				// view get one.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		// The failure lists every drawer title, so a renamed entry is easy to spot.
		throw new AssertionError("no drawer entry " + title + " in " + drawerTitles());
	}

	protected java.util.List<Object> drawerTitles() {
		android.widget.ListView list = controller.get().findViewById(R.id.left_drawer);
		java.util.List<Object> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			out.add(item instanceof java.util.Map ? ((java.util.Map<?, ?>) item).get("title") : item);
		}
		return out;
	}

	/** The launcher intent carrying an external app's connector. */
	protected static android.content.Intent connectorIntent(de.norlalin.htd.android.lib.config.ExternalConnector connector) {
		return launcherIntent().putExtra("EXTERNAL_CONNECTOR", connector);
	}

	protected static de.norlalin.htd.android.lib.config.ExternalConnector connector(int function) {
		de.norlalin.htd.android.lib.config.ExternalConnector connector = new de.norlalin.htd.android.lib.config.ExternalConnector();
		// Every connector targets region 54, the region startInTalbach picks, so connector calls
		// act on that region's data.
		connector.setInitialKvp(54);
		connector.setStartFunction(function);
		return connector;
	}

	/** The connector the activity handed back to the calling app. */
	protected de.norlalin.htd.android.lib.config.ExternalConnector returnedConnector() {
		android.content.Intent result = shadowOf(controller.get()).getResultIntent();
		return (de.norlalin.htd.android.lib.config.ExternalConnector) result.getSerializableExtra("EXTERNAL_CONNECTOR");
	}

	/** A ticket as an external sales app hands it over (start function 11): the purchase answer, base64. */
	protected de.norlalin.htd.android.lib.config.ExternalConnector saveTicket(String id, String description) throws Exception {
		// Times are relative to now. At now = T, gueltigkeitsBeginn is T−60 000 ms,
		// gueltigkeitsEnde is T+3 600 000 ms and endeStorno is T+600 000 ms, so the ticket is
		// current when saved.
		long now = System.currentTimeMillis();
		// SimpleDateFormat writes these times without a zone, in the JVM's default time zone.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.GERMANY);
		String xml = "<ticketErwerbResponse><preis>2,80</preis><waehrung>EUR</waehrung><berechtigungen><berechtigung>"
				+ "<ticketID>" + id + "</ticketID><sekundaerKvp>54</sekundaerKvp><pv>0</pv><beschreibung>" + description + "</beschreibung>"
				+ "<formattedPreis>2,80</formattedPreis><sicherheitsMerkmal>K123456</sicherheitsMerkmal>"
				+ "<berechtigungsDate>" + f.format(new java.util.Date(now)) + "</berechtigungsDate>"
				+ "<gueltigkeitsBeginn>" + f.format(new java.util.Date(now - 60000)) + "</gueltigkeitsBeginn>"
				+ "<gueltigkeitsEnde>" + f.format(new java.util.Date(now + 3600000)) + "</gueltigkeitsEnde>"
				+ "<endeStorno>" + f.format(new java.util.Date(now + 600000)) + "</endeStorno>"
				+ "<nutzerTyp>1</nutzerTyp><komfort>1</komfort><qualitaet>1</qualitaet><gebietsGueltigkeit>1</gebietsGueltigkeit>"
				+ "<zeitGueltigkeit>1</zeitGueltigkeit><status>0</status><kontrollmedium>H1</kontrollmedium></berechtigung></berechtigungen></ticketErwerbResponse>";
		de.norlalin.htd.android.lib.config.ExternalConnector connector = connector(11);
		// The connector carries the response XML as base64 of its UTF-8 bytes.
		connector.setTicketkaufResponse(java.util.Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")));
		return run(connector);
	}

	/** Starts the shell with a start function that has no screen: it answers and finishes in onCreate. */
	protected de.norlalin.htd.android.lib.config.ExternalConnector run(de.norlalin.htd.android.lib.config.ExternalConnector connector) throws Exception {
		// Only create() runs, not setup(): the start function answers and finishes the activity
		// during onCreate.
		controller = org.robolectric.Robolectric.buildActivity(HTDActivity.class, connectorIntent(connector)).create();
		settle();
		// A start function that opened a screen instead would leave the activity running and fail
		// here.
		org.junit.Assert.assertTrue(controller.get().isFinishing());
		return returnedConnector();
	}

	protected static de.norlalin.htd.android.lib.database.HandyTicketDatabase db() {
		return de.norlalin.htd.android.lib.database.HandyTicketDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
	}

	/** A stop favourite "Hauptbahnhof" (Talbach), as the favourites screen stores one. */
	protected static void storeTalbachFavourite() {
		de.norlalin.htd.android.lib.dbobj.KvpEntry fav = new de.norlalin.htd.android.lib.dbobj.KvpEntry(new de.norlalin.htd.android.lib.dbobj.KvpEntry.Builder());
		fav.setKvpId(54);
		fav.setType(4);
		fav.setDispName("Hauptbahnhof");
		fav.setDescription("Talbach");
		fav.setVersion("");
		fav.setXmlData("");
		// ConnectorRouterTest expects this display name first in the values of the favourite that
		// function 60 exports.
		db().storeFavorite(fav);
	}

	protected static android.content.SharedPreferences prefs() {
		return de.norlalin.htd.android.lib.util.AppPrefs.getPreferences();
	}

	/** Clicks the row or view showing this text in the dialog on top. */
	protected void clickInDialog(String text) throws InterruptedException {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		org.junit.Assert.assertNotNull("no dialog", dialog);
		// Unlike clickText, the search includes hidden views, and the walk up stops at a clickable
		// view, a direct child of a list, or the top of the view tree.
		android.view.View view = findText(dialog.getWindow().getDecorView(), text);
		org.junit.Assert.assertNotNull("dialog shows no " + text + " in " + texts(dialog.getWindow().getDecorView()), view);
		while (!view.isClickable() && !(view.getParent() instanceof android.widget.AdapterView) && view.getParent() instanceof android.view.View) {
			view = (android.view.View) view.getParent();
		}
		// List rows are clicked through their list, so its item-click listener runs with the row's
		// position and id.
		if (view.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		settle();
	}

	/** Signs the demo user in as an external app does (start function 99). */
	protected void signIn() throws Exception {
		de.norlalin.htd.android.lib.config.ExternalConnector login = connector(99);
		login.setMsisdn("015112345678");
		login.setPin("1234");
		org.junit.Assert.assertEquals(1, run(login).getResult());
	}

	protected void back() throws InterruptedException {
		controller.get().onBackPressed();
		settle();
	}
}
