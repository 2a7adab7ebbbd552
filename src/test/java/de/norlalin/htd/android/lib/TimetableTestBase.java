package de.norlalin.htd.android.lib;

import org.robolectric.annotation.Config;

/** Shared start for the timetable tests: the app launched, region Talbach picked, main menu shown. */
@Config(qualifiers = "w400dp-h1600dp")
public abstract class TimetableTestBase extends AppTestBase {

	protected void startInTalbach() throws Exception {
		launch();
		// the app's singletons (database helper, config) outlive one test in this JVM: a region
		// picked by an earlier test is still active, and the app then opens the main menu at once
		if (currentFragment() instanceof RegionSelectFragment) {
			clickText("Verkehrsverbund Talbach");
		}
		waitFor("main menu", () -> currentFragment() instanceof MainMenuFragment);
	}

	/** Types into the field and waits out the autocomplete delay and the answer. */
	protected void type(int fieldId, String text) throws Exception {
		((android.widget.TextView) controller.get().findViewById(fieldId)).setText(text);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		settle();
	}

	protected void click(int viewId) throws Exception {
		controller.get().findViewById(viewId).performClick();
		settle();
	}

	/** Clicks the row of the list (RecyclerView or AdapterView) that shows the text. */
	protected void clickRow(int listId, String text) throws Exception {
		android.view.ViewGroup list = controller.get().findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				if (list instanceof android.widget.AdapterView) {
					android.widget.AdapterView<?> a = (android.widget.AdapterView<?>) list;
					int pos = a.getPositionForView(row);
					a.performItemClick(row, pos, a.getItemIdAtPosition(pos));
				} else {
					row.performClick();
				}
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** On a stop search screen: types the stop and picks the suggestion from the stand-in's answer. */
	protected void pickStop(int fieldId, String stop) throws Exception {
		click(fieldId);
		type(R.id.inputHst, stop);
		clickRow(R.id.point_listview, stop);
	}

	/** From the hub: a connection search from one stop of Talbach to another, up to its results. */
	protected void searchConnection(String from, String to) throws Exception {
		openHub();
		clickText("Verbindungen");
		pickStop(R.id.vba_start_edittext, from);
		pickStop(R.id.vba_destination_edittext, to);
		click(R.id.vba_suche_button);
		waitFor("connections", () -> ((android.widget.ListView) controller.get().findViewById(R.id.lv_vba_result)).getChildCount() > 0);
	}

	protected java.util.List<String> rows(int listId) {
		return texts(controller.get().findViewById(listId));
	}

	/** Opens the timetable hub from its main-menu entry. */
	protected void openHub() throws Exception {
		startInTalbach();
		clickText("Auskunft");
		waitFor("timetable hub", () -> currentFragment() instanceof AuskunftMainFragment);
	}
}
