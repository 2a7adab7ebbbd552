package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Legacy personal data, opened as the navigator's own target title_Daten_aendern (nothing calls it). */
public class ChangePersonalDataFragmentTest extends AccountJobsBase {

	@Test
	public void withoutAPinArgumentTheScreenStopsAfterTheLookup() throws Exception {
		server.addUser("015112345678", "1234");
		startInRegion();
		login("015112345678", "1234");
		navigator().navigateToId(R.string.title_Daten_aendern, null);
		settle();
		assertTrue(currentFragment() instanceof ChangePersonalDataFragment);
		waitFor("error", () -> dialog() != null);
		assertTrue(dialogTexts().toString(), dialogTexts().contains(controller.get().getString(R.string.err_pin_empty)));
		ok();
		assertFalse(currentFragment() instanceof ChangePersonalDataFragment);
	}
}
