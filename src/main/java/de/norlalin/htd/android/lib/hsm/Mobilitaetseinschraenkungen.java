/*
 * Maps the mobilitaetseinschraenkungen element as eight optional String flags with Simple XML,
 * skipping unmapped children. Instances come from the fluent Builder: each setter stores one value
 * and returns the same builder, and build hands it to the copying constructor. isEmpty then tells
 * whether any flag was set at all.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.util.StringUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import de.norlalin.htd.android.lib.xml.XmlObject;

@Root(name = "mobilitaetseinschraenkungen", strict = false)
public class Mobilitaetseinschraenkungen extends XmlObject {

	@Element(name = "keineTreppe", required = false)
	public String keineTreppe;

	@Element(name = "keineRolltreppe", required = false)
	public String keineRolltreppe;

	@Element(name = "niederflurfahrzeug", required = false)
	public String niederflurfahrzeug;

	@Element(name = "sehrLangsamGehen", required = false)
	public String sehrLangsamGehen;

	@Element(name = "langsamGehen", required = false)
	public String langsamGehen;

	@Element(name = "schnellGehen", required = false)
	public String schnellGehen;

	@Element(name = "einstiegMitKleinerStufe", required = false)
	public String einstiegMitKleinerStufe;

	@Element(name = "einstiegOhneStufe", required = false)
	public String einstiegOhneStufe;

	/**
	 * Returns true only when all eight fields are null (unset). The flags are sent as empty
	 * elements, so a set flag holds "".
	 */
	public boolean isEmpty() {
		// Tests for null only, so any non-null value, whatever its content, counts as set; a
		// builder with just one setter called already gives false.
		return (keineTreppe == null && keineRolltreppe == null &&
			niederflurfahrzeug == null && sehrLangsamGehen == null &&
			langsamGehen == null && schnellGehen == null &&
			einstiegMitKleinerStufe == null && einstiegOhneStufe == null);
	}

	public Mobilitaetseinschraenkungen() {
	}

	/**
	 * Copies the eight builder fields one to one; nothing is checked or defaulted.
	 */
	public Mobilitaetseinschraenkungen(Builder builder) {
		keineTreppe = builder.keineTreppe;
		keineRolltreppe = builder.keineRolltreppe;
		niederflurfahrzeug = builder.niederflurfahrzeug;
		sehrLangsamGehen = builder.sehrLangsamGehen;
		langsamGehen = builder.langsamGehen;
		schnellGehen = builder.schnellGehen;
		einstiegMitKleinerStufe = builder.einstiegMitKleinerStufe;
		einstiegOhneStufe = builder.einstiegOhneStufe;
	}

	/**
	 * Setters can be called in any order and more than once, with the last value kept; fields
	 * never set stay null, which isEmpty treats as absent.
	 */
	public static final class Builder {
		public String keineTreppe;

		public String keineRolltreppe;

		public String niederflurfahrzeug;

		public String sehrLangsamGehen;

		public String langsamGehen;

		public String schnellGehen;

		public String einstiegMitKleinerStufe;

		public String einstiegOhneStufe;

		public Builder setEinstiegMitKleinerStufe(String einstiegMitKleinerStufe) {
			this.einstiegMitKleinerStufe = einstiegMitKleinerStufe;
			return this;
		}

		public Builder setEinstiegOhneStufe(String einstiegOhneStufe) {
			this.einstiegOhneStufe = einstiegOhneStufe;
			return this;
		}

		public Builder setKeineRolltreppe(String keineRolltreppe) {
			this.keineRolltreppe = keineRolltreppe;
			return this;
		}

		public Builder setKeineTreppe(String keineTreppe) {
			this.keineTreppe = keineTreppe;
			return this;
		}

		public Builder setLangsamGehen(String langsamGehen) {
			this.langsamGehen = langsamGehen;
			return this;
		}

		public Builder setNiederflurfahrzeug(String niederflurfahrzeug) {
			this.niederflurfahrzeug = niederflurfahrzeug;
			return this;
		}

		public Builder setSchnellGehen(String schnellGehen) {
			this.schnellGehen = schnellGehen;
			return this;
		}

		public Builder setSehrLangsamGehen(String sehrLangsamGehen) {
			this.sehrLangsamGehen = sehrLangsamGehen;
			return this;
		}

		/**
		 * Each call makes a new instance from the builder's current values, so the builder can be
		 * changed and built again without touching instances built earlier.
		 */
		public Mobilitaetseinschraenkungen build() {
			return new Mobilitaetseinschraenkungen(this);
		}
	}

}
