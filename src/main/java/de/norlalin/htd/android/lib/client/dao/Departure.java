package de.norlalin.htd.android.lib.client.dao;

import java.util.Date;

/**
 * Represents a departure.
 * 
 */
public class Departure {

	/**
	 * Defaults keep every field non-null on a new instance.
	 */
	public Date time = new Date();

	public int lineNumber = 0;

	public String destination = "";

	public String platform = "";

	public boolean cancelled = false;

	public Date getTime() {
		return time;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getPlatform() {
		return platform;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public String getDestination() {
		return destination;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

}
