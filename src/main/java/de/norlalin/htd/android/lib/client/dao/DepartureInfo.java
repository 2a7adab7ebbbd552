/*
 * Departure data mapped from optional XML elements: a real-time flag, a vehicle and two
 * timestamps. The timestamps stay raw strings and are parsed into a Calendar by XmlUtil.parseDate
 * on every getter call, not cached. Absent elements leave the strings null.
 */
package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.ausk.Fahrzeug;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.util.Calendar;

import org.simpleframework.xml.Element;

/**
 * Departure times and vehicle of a connection.
 * 
 */
public class DepartureInfo {

	@Element(name = "istEchtzeitauskunft", required = false)
	public boolean realTime;

	@Element(name = "fahrzeug", required = false)
	public Fahrzeug vehicle;

	@Element(name = "datumZeit", required = false)
	public String departureTime;

	@Element(name = "datumZeitFruehereFahrt", required = false)
	public String previousTime;

	public Calendar getPreviousTime() {
		return XmlUtil.parseDate(previousTime);
	}

	public Calendar getDepartureTime() {
		return XmlUtil.parseDate(departureTime);
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public boolean isRealTime() {
		return realTime;
	}
}
