/*
 * Maps the auskunftProzessResponse element: a kvpid, origin and destination place and stop texts,
 * an info text, the list of connections, and start and destination points. Every element is
 * optional, so any field may be null after parsing. Most getters return fields unchanged; getKvpid
 * and getVerbindungList give defaults in place of null. The Builder constructor copies all eleven
 * fields without checks.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.Verbindung;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "auskunftProzessResponse", strict = false)
final public class AuskunftProzessResponse extends XmlObject {
	/**
	 * Integer rather than int, so an absent element shows up as null; getKvpid turns that into 0.
	 */
	@Element(name = "kvpid", required = false)
	public Integer kvpid;

	@Element(name = "ortVon", required = false)
	public String ortVon;

	@Element(name = "hstVon", required = false)
	public String hstVon;

	@Element(name = "ortHstVon", required = false)
	public String ortHstVon;

	@Element(name = "ortNach", required = false)
	public String ortNach;

	@Element(name = "hstNach", required = false)
	public String hstNach;

	@Element(name = "ortHstNach", required = false)
	public String ortHstNach;

	@Element(name = "infoText", required = false)
	public String infoText;

	/**
	 * Not inline: the verbindung entries sit inside a verbindungen wrapper element.
	 */
	@ElementList(name = "verbindungen", entry = "verbindung", required = false)
	public List<Verbindung> verbindungList;

	@Element(name = "start", required = false)
	public AuskunftPoint start;

	@Element(name = "ziel", required = false)
	public AuskunftPoint ziel;

	public AuskunftProzessResponse() {
	}

	public String getHstNach() {
		return hstNach;
	}

	public String getHstVon() {
		return hstVon;
	}

	public String getInfoText() {
		return infoText;
	}

	/**
	 * Returns 0 when kvpid is null instead of unboxing null, which would throw
	 * NullPointerException.
	 */
	public int getKvpid() {
		return kvpid == null ? 0 : kvpid;
	}

	public String getOrtHstNach() {
		return ortHstNach;
	}

	public String getOrtHstVon() {
		return ortHstVon;
	}

	public String getOrtNach() {
		return ortNach;
	}

	public String getOrtVon() {
		return ortVon;
	}

	public AuskunftPoint getStart() {
		return start;
	}

	/**
	 * Returns a new empty ArrayList when the field is null; adding to that list leaves this
	 * response unchanged, as the field stays null.
	 */
	public List<Verbindung> getVerbindungList() {
		return verbindungList == null ? new ArrayList<Verbindung>() : verbindungList;
	}

	public AuskunftPoint getZiel() {
		return ziel;
	}

	public AuskunftProzessResponse(Builder builder) {
		kvpid = builder.kvpid;
		ortVon = builder.ortVon;
		hstVon = builder.hstVon;
		ortHstVon = builder.ortHstVon;
		ortNach = builder.ortNach;
		hstNach = builder.hstNach;
		ortHstNach = builder.ortHstNach;
		infoText = builder.infoText;
		verbindungList = builder.verbindungList;
		start = builder.start;
		ziel = builder.ziel;
	}

	public static final class Builder {
		public Integer kvpid;

		public String ortVon;

		public String hstVon;

		public String ortHstVon;

		public String ortNach;

		public String hstNach;

		public String ortHstNach;

		public String infoText;

		public List<Verbindung> verbindungList;

		public AuskunftPoint start;

		public AuskunftPoint ziel;
	}
}
