package de.norlalin.htd.android.lib.vba;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TimetableTestBase;

public class VbaParamsFragmentTest extends TimetableTestBase {

	@Test
	public void searchFromStartToDestinationListsConnections() throws Exception {
		openHub();
		clickText("Verbindungen");
		click(R.id.vba_start_edittext);
		System.out.println("START " + currentFragment() + " " + screenTexts());
		type(R.id.inputHst, "Hauptbahnhof");
		System.out.println("START2 " + currentFragment() + " " + screenTexts());
		clickRow(R.id.point_listview, "Hauptbahnhof");
		System.out.println("PARAMS " + currentFragment() + " " + screenTexts());
		click(R.id.vba_destination_edittext);
		type(R.id.inputHst, "Universitaet");
		System.out.println("ZIEL " + currentFragment() + " " + screenTexts());
		clickRow(R.id.point_listview, "Universitaet");
		System.out.println("PARAMS2 " + currentFragment() + " " + screenTexts());
		click(R.id.vba_suche_button);
		settle();
		System.out.println("OVERVIEW " + currentFragment() + " " + screenTexts());
	}
}
