/*
 * Maps a transportmittel element whose item children sit directly under it and become
 * ItemTransportmittel objects. The list can be passed in, e.g. from
 * ItemTransportmittel.getListByCodeArr, or through the Builder; getItemsList returns it as stored,
 * null when no list was set or read.
 */
package de.norlalin.htd.android.lib.hsm;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "transportmittel", strict = false)
public class Transportmittel extends XmlObject {


	@ElementList(name = "item", entry = "item", inline = true, required = false)
	public List<ItemTransportmittel> itemsList;

	public Transportmittel() {
	}

	public Transportmittel(List<ItemTransportmittel> itemsList) {
		this.itemsList = itemsList;
	}

	public List<ItemTransportmittel> getItemsList() {
		return itemsList;
	}

	public Transportmittel(Builder builder) {
		itemsList = builder.itemsList;
	}

	public static final class Builder {
		public List<ItemTransportmittel> itemsList;
	}
}
