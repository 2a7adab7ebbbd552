/*
 * Callback interface that delivers a selected date as a Calendar.
 */
package de.norlalin.htd.android.lib.callback;

import java.util.Calendar;

public interface CalendarCallback {

	void onDateSelected(Calendar date);
}
