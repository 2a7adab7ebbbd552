package de.norlalin.htd.android.lib;

import org.robolectric.annotation.Config;

/** Shared start for the timetable tests: the app launched, region Talbach picked, main menu shown. */
@Config(qualifiers = "w400dp-h1600dp")
public abstract class TimetableTestBase extends AppTestBase {

	protected void startInTalbach() throws Exception {
		launch();
		clickText("Verkehrsverbund Talbach");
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

	/** Opens the timetable hub from its main-menu entry. */
	protected void openHub() throws Exception {
		startInTalbach();
		clickText("Auskunft");
		waitFor("timetable hub", () -> currentFragment() instanceof AuskunftMainFragment);
	}
}
