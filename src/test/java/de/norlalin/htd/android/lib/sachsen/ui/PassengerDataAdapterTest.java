/*
 * Checks the validation of one passenger row, built by inflating the row layout outside any list.
 * validate() reports empty and disallowed-character errors on the name layouts. It checks the
 * birthday only while the birthday layout is visible and skips the names while their container is
 * hidden. Each case sets visibility first, then texts, then reads the result and the layouts'
 * error texts.
 */
package de.norlalin.htd.android.lib.sachsen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import de.norlalin.htd.android.lib.AppTestBase;
import de.norlalin.htd.android.lib.R;

public class PassengerDataAdapterTest extends AppTestBase {

	@Test
	public void passengerDataNeedsNamesOfAllowedCharactersAndABirthdayWhenAsked() throws Exception {
		PassengerDataAdapter.PassengerViewHolder row = passengerRow();
		// With the birthday hidden, only the two name fields decide the result.
		row.getBirthdayLayout().setVisibility(View.GONE);
		// empty names
		assertFalse(row.validate());
		assertEquals("Dieses Feld darf nicht leer sein.", String.valueOf(row.getFirstNameLayout().getError()));
		assertEquals("Dieses Feld darf nicht leer sein.", String.valueOf(row.getLastNameLayout().getError()));
		// an apostrophe is not allowed; umlauts, hyphen, dot and space are
		row.getFirstNameField().setText("Anna-Lena");
		row.getLastNameField().setText("O'Neil");
		// The first name passes, so the false result and the error come from the last name alone.
		assertFalse(row.validate());
		assertEquals("Das Feld enthält nicht erlaubte Zeichen.", String.valueOf(row.getLastNameLayout().getError()));
		row.getLastNameField().setText("Müller St. Jürgen");
		// Umlauts, a dot and spaces in the last name are accepted.
		assertTrue(row.validate());
		// a birthday asked for must be given
		row.getBirthdayLayout().setVisibility(View.VISIBLE);
		assertFalse(row.validate());
		assertEquals("Dieses Feld darf nicht leer sein.", String.valueOf(row.getBirthdayLayout().getError()));
		row.getBirthdayField().setText("12.04.1985");
		assertTrue(row.validate());
	}

	@Test
	public void passengerAskedOnlyForTheBirthdayNeedsNoName() throws Exception {
		PassengerDataAdapter.PassengerViewHolder row = passengerRow();
		// the name fields are hidden and stay empty
		row.getNameContainer().setVisibility(View.GONE);
		row.getBirthdayField().setText("12.04.1985");
		assertTrue(row.validate());
	}

	/**
	 * The activity is launched first so its context supplies the inflater, and the null parent
	 * leaves the row unattached.
	 */
	private PassengerDataAdapter.PassengerViewHolder passengerRow() throws Exception {
		launch();
		return new PassengerDataAdapter.PassengerViewHolder(
				android.view.LayoutInflater.from(controller.get()).inflate(R.layout.view_passenger_data, null));
	}
}
