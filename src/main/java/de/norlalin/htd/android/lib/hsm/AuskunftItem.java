/*
 * Maps an item element holding a stop's text, id and coordinates; haltestelleId is a primitive
 * long, so it stays 0 rather than null when absent. The Builder constructor copies the three
 * fields as they are.
 */
package de.norlalin.htd.android.lib.hsm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "item", strict = false)
final public class AuskunftItem extends XmlObject  {

	@Element(name = "haltestelleText", required = false)
	public String haltestelleText;

	@Element(name = "haltestelleId", required = false)
	public long haltestelleId;

	@Element(name = "koordinaten", required = false)
	public Koordinaten koordinaten;

	public AuskunftItem() {
	}

	public AuskunftItem(Builder builder) {
		haltestelleText = builder.haltestelleText;
		haltestelleId = builder.haltestelleId;
		koordinaten = builder.koordinaten;
	}

	public static final class Builder {
		public String haltestelleText;

		public long haltestelleId;

		public Koordinaten koordinaten;
	}
}
