/*
 * Vehicle of a route or departure, read from XML elements or copied from another Vehicle or a
 * VehicleSnapshot. The type code picks the large icon, the small icon and the label string
 * resource. For some codes the choice also depends on the current VerbundHolder id. getText gives
 * a label prefix for a small numeric code.
 */
package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;

/**
 * Represents a vehicle in a route or departure list.
 * 
 */
public class Vehicle extends XmlObject {

	@Element(name = "fahrzeugtypText", required = false)
	public String typeText = "";

	@Element(name = "fahrzeugtypCode", required = false)
	public int typeCode = 0;

	@Element(name = "linieText", required = false)
	public String lineText = "";

	@Element(name = "richtungText", required = false)
	public String direction = "";

	public Vehicle() {
		// default constructor needed for XML de-/serialization
	}

	/**
	 * Copies all four fields; a null other throws.
	 */
	public Vehicle(Vehicle other) {
		typeText = other.typeText;
		typeCode = other.typeCode;
		lineText = other.lineText;
		direction = other.direction;
	}

	/**
	 * The snapshot's line field fills lineText; a null snapshot throws.
	 */
	public Vehicle(VehicleSnapshot snapshot) {
		typeText = VehicleSnapshot.getTypeText(snapshot);
		typeCode = VehicleSnapshot.getTypeCode(snapshot);
		lineText = VehicleSnapshot.getLine(snapshot);
		direction = VehicleSnapshot.getDirection(snapshot);
	}

	public int getTypeCode() {
		return typeCode;
	}

	/**
	 * Returns the vehicle type text.
	 */
	public String getTypeText() {
		return typeText;
	}

	/**
	 * Returns the line text.
	 */
	public String getLine() {
		return lineText;
	}

	public String getDirection() {
		return direction;
	}

	public int getIcon() {
		// Codes without their own drawable fall to default, which gives fz_typ_10 for Verbund ids
		// 6013 and 6097 and fz_typ_00 otherwise. Code 19 picks a separate drawable when the id is
		// 6108.
		switch (typeCode) {
		case 19:
			if (VerbundHolder.getVerbundId() == 6108) {
				return R.drawable.fz_typ_19_vbb;
			} else {
				return R.drawable.fz_typ_19;
			}
		case 1:
			return R.drawable.fz_typ_01;
		case 2:
			return R.drawable.fz_typ_02;
		case 3:
			return R.drawable.fz_typ_03;
		case 4:
			return R.drawable.fz_typ_04;
		case 10:
			return R.drawable.fz_typ_10;
		case 11:
			return R.drawable.fz_typ_11;
		case 50:
			return R.drawable.fz_typ_50;
		case 51:
			return R.drawable.fz_typ_51;
		case -1:
			return R.drawable.fz_typ_fussweg;
		case -2:
			return R.drawable.fz_typ_sitzenbleiben;
		default:
			if ((VerbundHolder.getVerbundId() == 6013) || (VerbundHolder.getVerbundId() == 6097)) {
				return R.drawable.fz_typ_10;
			}
			return R.drawable.fz_typ_00;
		}
	}

	public int getSmallIcon() {
		// Mirrors getIcon case for case with the small sfz_ drawables, so the two switches have to
		// be kept in step.
		switch (typeCode) {
		case 19:
			if (VerbundHolder.getVerbundId() == 6108) {
				return R.drawable.sfz_typ_19_vbb;
			} else {
				return R.drawable.sfz_typ_19;
			}
		case 1:
			return R.drawable.sfz_typ_01;
		case 2:
			return R.drawable.sfz_typ_02;
		case 3:
			return R.drawable.sfz_typ_03;
		case 4:
			return R.drawable.sfz_typ_04;
		case 10:
			return R.drawable.sfz_typ_10;
		case 11:
			return R.drawable.sfz_typ_11;
		case 50:
			return R.drawable.sfz_typ_50;
		case 51:
			return R.drawable.sfz_typ_51;
		case -1:
			return R.drawable.sfz_typ_fussweg;
		case -2:
			return R.drawable.sfz_typ_sitzenbleiben;
		default:
			if ((VerbundHolder.getVerbundId() == 6013) || (VerbundHolder.getVerbundId() == 6097)) {
				return R.drawable.sfz_typ_10;
			}
			return R.drawable.sfz_typ_00;
		}
	}

	public int getTypTextID() {
		// Code 0 gets the unknown label, but any other unlisted code, such as 5 or -2, falls
		// through to the footpath label.
		switch (typeCode) {
		case 0:
			return R.string.fzg_typ_unbekannt;
		case 10:
			return R.string.fzg_typ_schnell;
		case 19:
			return R.string.fzg_typ_regio;
		case 11:
			return R.string.fzg_typ_ueberlandbus;
		case 1:
			return R.string.fzg_typ_bus;
		case 2:
			return R.string.fzg_typ_ubahn;
		case 3:
			return R.string.fzg_typ_sbahn;
		case 4:
			return R.string.fzg_typ_tram;
		case 50:
			return R.string.fzg_typ_faehre;
		case 51:
			return R.string.fzg_typ_bedarf;
		case -1:
			return R.string.fzg_typ_fussweg;
		}
		return R.string.fzg_typ_fussweg;
	}

	/**
	 * Plain holder read by the Vehicle(VehicleSnapshot) constructor. Its static getters take the
	 * instance as an argument.
	 */
	public static class VehicleSnapshot {

		public int typeCode;
		public String typeText;
		public String line;
		public String direction;

		public static String getTypeText(VehicleSnapshot vehicleSnapshot) {
			return vehicleSnapshot.typeText;
		}

		public static int getTypeCode(VehicleSnapshot vehicleSnapshot) {
			return vehicleSnapshot.typeCode;
		}

		public static String getLine(VehicleSnapshot vehicleSnapshot) {
			return vehicleSnapshot.line;
		}

		public static String getDirection(VehicleSnapshot vehicleSnapshot) {
			return vehicleSnapshot.direction;
		}

	}

	/**
	 * Maps a code to a label prefix with a trailing space: 1, 2 and 4 give "Linie ", 3 gives
	 * "S-Bahn ", and anything else gives an empty string.
	 */
	public static String getText(int platform) {
		switch (platform) {
		case 1:
		case 2:
			return "Linie ";
		case 4:
			return "Linie ";
		case 3:
			return "S-Bahn ";
		}

		return "";
	}

}
