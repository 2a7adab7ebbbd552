package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuskunftMainFragmentTest extends TimetableTestBase {

	@Test
	public void hubListsTheTimetableServices() throws Exception {
		startInTalbach();
		settle(); settle();
		System.out.println("MAIN " + screenTexts() + " fn=" + de.norlalin.htd.android.lib.util.AppConfig.getInstance(controller.get()).getFunctions()+ " loaded=" + de.norlalin.htd.android.lib.util.AppConfig.getInstance(controller.get()).isConfigLoaded());
		((HTDActivity) controller.get()).setupDrawerMenu();
		System.out.println("MAIN2 " + screenTexts());
		clickText("Auskunft");
		settle();
		System.out.println("HUB " + currentFragment() + " " + screenTexts());
		clickText("Verbindungen");
		System.out.println("VBA " + currentFragment() + " " + screenTexts());
	}
}
