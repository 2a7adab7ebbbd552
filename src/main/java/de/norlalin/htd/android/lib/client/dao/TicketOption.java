package de.norlalin.htd.android.lib.client.dao;

/**
 * A code and label with a count.
 * 
 */
public class TicketOption {

	/**
	 * Defaults keep code and label non-null.
	 */
	public String code = "";
	public String label = "";
	public int count = 0;

}
