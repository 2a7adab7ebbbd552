package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.client.dao.TicketOption;

/**
 * HSM Configurations-Zeile
 */
public class HsmConfig extends TicketOption {
	/**
	 * The type flags are kept in count as a bit mask, while EF1 and EF2 are stored in label and
	 * code.
	 */
	public int pv;

	/**
	 * Konstruktor fuer HSM Config
	 *
	 * @param pv		PV
	 * @param count		Typ-Flags
	 * @param ef1		EF1
	 * @param ef2		EF2
	 */
	public HsmConfig(int pv, int count, String ef1, String ef2) {
		this.pv = pv;
		this.count = count;
		this.label = ef1;
		this.code = ef2;
	}

	/**
	 * Gibt den Wert von EF1 zurueck
	 *
	 * @return		EF1
	 */
	public String getEf1() {
		return label;
	}

	/**
	 * Gibt den Wert von EF2 zurueck
	 *
	 * @return		EF2
	 */
	public String getEf2() {
		return code;
	}

	public int getPv() {
		return pv;
	}

	/**
	 * Each hasFlagN tests the bit worth N. For example, count 20 (0x14) makes hasFlag16 and
	 * hasFlag4 true and the others false.
	 */
	public boolean hasFlag16() {
		return (count & 0x10) == 0x10;
	}

	public boolean hasFlag4() {
		return (count & 0x4) == 0x4;
	}

	public boolean hasFlag1() {
		return (count & 0x1) == 0x1;
	}

	public boolean hasFlag2() {
		return (count & 0x2) == 0x2;
	}

	public boolean hasFlag8() {
		return (count & 0x8) == 0x8;
	}

	/**
	 * The location button is offered when flag 8 (fixed point) is set, as in
	 * LocationResolution.resolveFirst.
	 */
	public boolean isLocalizable() {
		return hasFlag8();
	}

	@Override
	public String toString() {
		return "HsmConfig: [pv = " + getPv() + "] [type = " + count
				+ "] [EF1 = " + getEf1() + "] [EF2 = " + getEf2() + "]";
	}
}
