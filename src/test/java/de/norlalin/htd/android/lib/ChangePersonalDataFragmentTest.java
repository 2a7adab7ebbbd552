package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** Legacy personal data, opened as the navigator's own target title_Daten_aendern (nothing calls it). */
public class ChangePersonalDataFragmentTest extends AccountJobsBase {

	@Test
	public void theUsersDataIsShownChangedAndSaved() throws Exception {
		openAsTheServersUser();
		assertEquals("Talbach", field(R.id.edit_city));
		assertEquals("Frau", salutation());
		type(R.id.edit_city, "Nordhain");
		// the control medium the form asks for, with its validity picked in the date dialog
		type(R.id.edit_control_medium_number, "L01X00T47");
		pickValidityAndSave(30);

		navigator().navigateToId(R.string.title_Daten_aendern, null);
		waitFor("changed data", () -> "Nordhain".equals(field(R.id.edit_city)));
		assertEquals("Frau", salutation());
	}

	@Test
	public void aBankCardWithItsMonthAndYearOfValidityIsSaved() throws Exception {
		openAsTheServersUser();
		// a bank card as control medium: the date dialog asks for its month and year
		android.widget.Spinner media = controller.get().findViewById(R.id.spinner_control_medium);
		for (int i = 0; i < media.getCount(); i++) {
			if ("Bankkarte".equals(media.getItemAtPosition(i))) media.setSelection(i);
		}
		settle();
		assertEquals("Bankkarte", media.getSelectedItem());
		type(R.id.edit_control_medium_number, "1234567890");
		pickValidityAndSave(1);
	}

	private void openAsTheServersUser() throws Exception {
		server.addUser("015112345678", "1234");
		startInRegion();
		login("015112345678", "1234");
		navigator().navigateToId(R.string.title_Daten_aendern, null);
		settle();
		assertTrue(currentFragment() instanceof ChangePersonalDataFragment);
		waitFor("user data", () -> "Erika".equals(field(R.id.edit_firstname)));
	}

	/** Picks a validity day in June 2031 in the date dialog and saves the form. */
	private void pickValidityAndSave(int day) throws Exception {
		controller.get().findViewById(R.id.edit_control_medium_validity).performClick();
		settle();
		((android.widget.DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(2031, 5, day);
		ok();
		controller.get().findViewById(R.id.button_action).performClick();
		waitFor("saved", () -> !(currentFragment() instanceof ChangePersonalDataFragment));
	}

	private Object salutation() {
		return ((android.widget.Spinner) controller.get().findViewById(R.id.spinner_anrede)).getSelectedItem();
	}

	private String field(int id) {
		TextView view = controller.get().findViewById(id);
		return view == null ? null : view.getText().toString();
	}
}
