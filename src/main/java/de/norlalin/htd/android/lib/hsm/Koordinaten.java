package de.norlalin.htd.android.lib.hsm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

/**
 * Coordinates of a place or stop: x is the longitude, y the latitude (see Point.getLocation).
 */
@Root(name = "koordinaten", strict = false)
public class Koordinaten extends XmlObject {

	@Element(name = "x", required = false)
	public String x;

	@Element(name = "y", required = false)
	public String y;

	public Koordinaten() {
	}

	public String getX() {
		return x;
	}

	public String getY() {
		return y;
	}
}
