/*
 * Maps an item element holding one int code, which stays 0 when absent.
 */
package de.norlalin.htd.android.lib.hsm;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "item", strict = false)
public class ItemTransportmittel extends XmlObject {

	@Element(name = "code", required = false)
	public int code;

	public ItemTransportmittel() {

	}

	public ItemTransportmittel(int code) {
		this.code = code;
	}

	/**
	 * Makes one item per array entry, in array order, e.g. {1, 3} gives two items with codes 1 and
	 * 3; an empty array gives an empty list, and a null array throws NullPointerException in the
	 * loop.
	 */
	static public List<ItemTransportmittel> getListByCodeArr(int codeArr[]) {
		List<ItemTransportmittel> list = new ArrayList<ItemTransportmittel>();
		for (int code: codeArr) {
			ItemTransportmittel tmp = new ItemTransportmittel(code);
			list.add(tmp);
		}
		return list;
	}


}
