/*
 * Journey entry with a name, title, subtitle and count. The date is kept as epoch millis, and
 * getDate builds a new Calendar from it on each call, so the default 0 gives the Unix epoch.
 */
package de.norlalin.htd.android.lib.client.dao;

import java.util.Calendar;

/**
 * Represents a 'journey' entry.
 * 
 */
public class Journey {

	public String name = "";
	public long timeMillis = 0;
	public int count = 0;
	public String title = "";
	public String subtitle = "";

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the count.
	 */
	@Deprecated
	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public Calendar getDate() {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(timeMillis);
		return date;
	}

	public String getSubtitle() {
		return subtitle;
	}
}
