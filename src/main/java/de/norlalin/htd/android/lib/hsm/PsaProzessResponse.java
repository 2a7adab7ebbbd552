/*
 * Maps the psaProzessResponse element; the list is not inline, so route entries sit inside a
 * routen wrapper. getRouteList returns the field as stored, null when routen is missing.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.Route;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "psaProzessResponse", strict = false)
public class PsaProzessResponse extends XmlObject {

	@ElementList(name = "routen", entry = "route", required = false)
	public List<Route> routeList;

	public PsaProzessResponse() {
	}

	public List<Route> getRouteList() {
		return routeList;
	}

	public PsaProzessResponse(Builder builder) {
		routeList = builder.routeList;
	}

	public static final class Builder {
		public List<Route> routeList;
	}
}
