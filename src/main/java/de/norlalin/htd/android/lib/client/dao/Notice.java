/*
 * Pair of a code and a message, defaulting to 0 and an empty string.
 */
package de.norlalin.htd.android.lib.client.dao;

/**
 * Represents a notice.
 * 
 */
public class Notice {

	public int code = 0;
	public String message = "";

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
