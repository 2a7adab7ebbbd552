/*
 * Holds an area and a quality value as raw strings and turns them into numbers when read.
 */
package de.norlalin.htd.android.lib.util;

public class GisObject {

	public String area;
	public String qual;

	public GisObject(String p_area, String p_qual) {
		this.area = p_area;
		this.qual = p_qual;
	}

	/**
	 * Returns -1000 for null, blank or the text "null"; otherwise parses, so "42" gives 42 and
	 * text that is not a number throws NumberFormatException.
	 */
	public long getArea() {
		return StringUtils.isValid(area) ? Long.parseLong(area) : -1000;
	}

	public long getQual() {
		return StringUtils.isValid(qual) ? Long.parseLong(qual) : -1000;
	}

	@Override
	public String toString() {
		return "GisObject {" +
				"qual=" + qual +
				", area=" + area +
				'}';
	}
}
