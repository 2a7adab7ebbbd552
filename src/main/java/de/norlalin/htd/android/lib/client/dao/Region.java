/*
 * Region entry whose id and name come from XML attributes. The group, icon, geofence and active
 * flag are plain fields with no XML mapping, and they start null or false.
 */
package de.norlalin.htd.android.lib.client.dao;

import android.location.Location;

import java.util.Collection;

import org.simpleframework.xml.Attribute;

import de.norlalin.htd.android.lib.xml.XmlObject;

public class Region extends XmlObject {

	@Attribute(name = "id", required = false)
	public int orgId = 0;
	@Attribute(name = "name", required = false)
	public String name = "";

	/**
	 * Stays null until assigned, and the getter returns it as is, so callers must handle null.
	 */
	public Collection<String> group = null;

	public String icon = null;

	public Collection<Location> geofence = null;

	public boolean active = false;

	public int getOrgId() {
		return orgId;
	}

	public String getName() {
		return name;
	}

	public Collection<String> getGroup() {
		return group;
	}

	public String getIcon() {
		return icon;
	}

	public Collection<Location> getGeofence() {
		return geofence;
	}

	public boolean isActive() {
		return active;
	}

}
