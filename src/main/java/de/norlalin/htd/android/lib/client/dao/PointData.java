/*
 * Location entry such as a stop, address or POI, read from and written to XML through Simple XML
 * annotations. It carries a city text, a point name, an optional LocationXml, a type code, a
 * tariff, a platform and an IPS flag. The local id and usage are not mapped to XML. Static helpers
 * turn tag names into type codes and type codes into icon drawables.
 */
package de.norlalin.htd.android.lib.client.dao;

import android.location.Location;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.produktParameter.Nr;
import de.norlalin.htd.android.lib.location.LocationXml;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "point", strict = false)
public class PointData extends XmlObject {

	@Element(name = "id", required = false)
	public String extId;

	/**
	 * Local id, not part of the XML; stays -1 unless the full constructor sets it.
	 */
	public long id = -1;

	@Element(name = "point", required = false)
	public String point;

	@Element(name = "ortText", required = false)
	public String ortText;

	@Element(name = "loc", required = false)
	public LocationXml location = null;

	/**
	 * Type code; getTypByTagName yields 0, 1, 2 or 4, and getIcon maps 0 to 6.
	 */
	@Element(name = "typ", required = false)
	public int typ = 0;

	@Element(name = "nr", required = false)
	public Nr tariff;

	@Element(name = "platform", required = false)
	public String platform;

	@Element(name = "ipsConnectionId", required = false)
	public Boolean ipsConnectionId;

	/**
	 * Not mapped to XML; set through the constructor or setPointUsage.
	 */
	public int usage = 0;

	public PointData() {
		// default constructor needed for XML de-/serialization
	}

	public PointData(String city, String point, Location location, final long id, int type, final String nr, final String extId,
			final int pointUsage) {
		this.ortText = city;
		this.point = point;
		this.typ = type;
		this.id = id;
		this.tariff = new Nr(nr);
		this.extId = extId;
		this.usage = pointUsage;

		// The location is wrapped in a LocationXml; a null location leaves the field null.
		this.location = (location != null) ? new LocationXml(location) : null;
	}

	public boolean isValidForConnectionRequest() {
		return true;
	}

	public String getTariffAssignment() {
		// Gives an empty string when there is no tariff, otherwise the tariff's universal type as
		// text.
		return (tariff == null) ? "" : String.valueOf(tariff.getUniversalTyp());
	}

	public static int getTypByTagName(String name) {
		int type = 0;
		// Prefix match, checked in order: "hst_1" gives 4, "adresse" gives 1, "poi" gives 2, and
		// anything else gives 0. A null name throws.
		if (name.startsWith("haltestelle") || name.startsWith("hst")) {
			type = 4;
		} else if (name.startsWith("adresse")) {
			type = 1;
		} else if (name.startsWith("poi")) {
			type = 2;
		}
		return type;
	}

	public long getId() {
		return id;
	}

	public boolean isEmpty() {
		// Empty only when there is no location and both ortText and point are null or zero length.
		// For example, a location with no text is not empty.
		boolean isEmpty = (location == null);
		if (ortText != null && ortText.length() != 0) {
			isEmpty = false;
		}
		if (point != null && point.length() != 0) {
			isEmpty = false;
		}
		return isEmpty;
	}

	public String getExtId() {
		return extId;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = (location == null) ? null : new LocationXml(location);
	}

	public int getType() {
		return typ;
	}

	public void setType(int type) {
		this.typ = type;
	}

	public static int getIcon(int type) {
		int icon = 0;
		// Unknown types return 0 instead of a drawable id.
		switch (type) {
		case 0:
			icon = R.drawable.ic_eintrag;
			break;
		case 1:
			icon = R.drawable.ic_adresse;
			break;
		case 2:
			icon = R.drawable.ic_poi;
			break;
		case 3:
			icon = R.drawable.ic_orten;
			break;
		case 4:
			icon = R.drawable.ic_haltestelle;
			break;
		case 5:
			icon = R.drawable.ic_ort;
			break;
		case 6:
			icon = R.drawable.ic_any;
			break;
		}
		return icon;
	}

	public String getCity() {
		// Returns "" when StringUtils.isBlank holds, so callers never get null.
		return StringUtils.isBlank(ortText) ? "" : ortText;
	}

	public void setCity(String city) {
		this.ortText = city;
	}

	public String getPoint() {
		return StringUtils.isBlank(point) ? "" : point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	/**
	 * Returns the {@link #point}, prefixed with the {@link #ortText} if it does not start with it.
	 */
	public String getPointText() {
		String pointText = (point == null) ? "" : point;
		// Example: ortText "Berlin" with point "Zoo" gives "Berlin Zoo", while point "Berlin Zoo"
		// stays unchanged. A null point counts as empty and gives "Berlin ".
		if (ortText != null && !pointText.startsWith(ortText)) {
			pointText = ortText + " " + pointText;
		}
		return pointText;
	}

	public int getPointUsage() {
		return usage;
	}

	public void setPointUsage(int pointUsage) {
		this.usage = pointUsage;
	}

	public boolean getIpsConnectionId() {
		// A missing XML value counts as false.
		return ipsConnectionId == null ? false : ipsConnectionId;
	}

	public void setIpsConnectionId(Boolean ipsConnectionId) {
		this.ipsConnectionId = ipsConnectionId;
	}

	public String getPlatform() {
		return platform;
	}
}
