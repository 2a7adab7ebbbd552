/*
 * Maps an ort element: place text, stop text and id, coordinates and one nested AuskunftItem, all
 * optional. haltestelleId is a primitive long and stays 0 when absent, while the object fields
 * stay null. The Builder constructor copies all five fields.
 */
package de.norlalin.htd.android.lib.hsm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "ort", strict = false)
public class Ort extends XmlObject {

	@Element(name = "ortText", required = false)
	public String ortText;

	@Element(name = "haltestelleText", required = false)
	public String haltestelleText;

	@Element(name = "haltestelleId", required = false)
	public long haltestelleId;

	@Element(name = "koordinaten", required = false)
	public Koordinaten koordinaten;

	/**
	 * A single item child, read with AuskunftItem's own mapping.
	 */
	@Element(name = "item", required = false)
	public AuskunftItem item;

	public Ort() {
	}

	public Ort(Builder builder) {
		ortText = builder.ortText;
		haltestelleText = builder.haltestelleText;
		haltestelleId = builder.haltestelleId;
		koordinaten = builder.koordinaten;
		item = builder.item;
	}

	public static final class Builder {
		public String ortText;

		public String haltestelleText;

		public long haltestelleId;

		public Koordinaten koordinaten;

		public AuskunftItem item;
	}
}
