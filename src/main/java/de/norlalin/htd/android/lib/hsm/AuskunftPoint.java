/*
 * Extends Point with three optional inline lists, read from ort, itemMitOrt and item children that
 * sit directly under the point element. The list and single-OrtPoint constructors fill only
 * ortPoint; the Builder constructor passes the builder on to Point and copies all three lists.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.dbobj.MitOrtPoint;
import de.norlalin.htd.android.lib.dbobj.OrtPoint;
import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AuskunftPoint extends Point {

	@ElementList(name = "ort", inline = true, required = false)
	public List<OrtPoint> ortPoint;

	@ElementList(name = "itemMitOrt", entry = "itemMitOrt", inline = true, required = false)
	public List<MitOrtPoint> itemMitOrt;

	@ElementList(name = "item", entry = "item", inline = true, required = false)
	public List<Point> item;

	public AuskunftPoint() {

	}

	public List<OrtPoint> getOrtPointList() {
		return ortPoint;
	}

	public List<MitOrtPoint> getItemMitOrt() {
		return itemMitOrt;
	}

	public AuskunftPoint(List<OrtPoint> ortPoint) {
		this.ortPoint = ortPoint;
	}

	/**
	 * Wraps the single OrtPoint in a new one-element ArrayList; a null argument gives a list
	 * holding one null entry.
	 */
	public AuskunftPoint(OrtPoint orte) {
		List ortList = new ArrayList<OrtPoint>();
		ortList.add(orte);
		this.ortPoint = ortList;
	}

	public AuskunftPoint( Builder builder) {
		super(builder);
		ortPoint = builder.ortPoint;
		itemMitOrt = builder.itemMitOrt;
		item = builder.item;
	}

	public static final class Builder extends Point.PointBuilder {

		public List<OrtPoint> ortPoint;

		public List<MitOrtPoint> itemMitOrt;

		public List<Point> item;

	}
}
