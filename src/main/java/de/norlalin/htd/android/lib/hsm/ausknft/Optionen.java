/*
 * Groups request options as an optional XML block: an Integer, a String and three nested objects.
 * Instances come either from Simple XML parsing or from OptionenBuilder, whose build() hands
 * itself to the constructor, which copies the five fields through the builder's static getters.
 */
package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.hsm.Mobilitaetseinschraenkungen;
import de.norlalin.htd.android.lib.hsm.Transportmittel;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false makes Simple XML ignore unknown child elements when reading instead of failing the
 * parse.
 */
@Root(name = "optionen", strict = false)
public class Optionen extends XmlObject {
    /**
     * Boxed so an unset value stays null, even though setMaxAnzUmstiege accepts only a primitive
     * int.
     */
    @Element(required = false, name = "maxAnzUmstiege")
    public Integer maxAnzUmstiege;

    @Element(required = false, name = "fahrradmitnahme")
    public String fahrradmitnahme;

    @Element(required = false, name = "praeferenzen")
    public Praeferenzen praeferenzen;

    @Element(required = false, name = "transportmittel")
    public Transportmittel transportmittel;

    @Element(required = false, name = "mobilitaetseinschraenkungen")
    public Mobilitaetseinschraenkungen mobilitaetseinschraenkungen;

    /**
     * No-argument constructor used by Simple XML before it fills the fields.
     */
    public Optionen() {
    }

    /**
     * Copies references, so the nested Praeferenzen, Transportmittel and
     * Mobilitaetseinschraenkungen objects are shared with the builder.
     */
    public Optionen(OptionenBuilder optionenBuilder) {
        this.maxAnzUmstiege = OptionenBuilder.getMaxAnzUmstiege(optionenBuilder);
        this.fahrradmitnahme = OptionenBuilder.getFahrradmitnahme(optionenBuilder);
        this.praeferenzen = OptionenBuilder.getPraeferenzen(optionenBuilder);
        this.transportmittel = OptionenBuilder.getTransportmittel(optionenBuilder);
        this.mobilitaetseinschraenkungen = OptionenBuilder.getMobilitaetseinschraenkungen(optionenBuilder);
    }

    /**
     * Mutable builder with public fields; setters return this, and a repeated call for one field
     * overwrites the earlier value.
     */
    public static final class OptionenBuilder {
        public Integer maxAnzUmstiege;

        public String fahrradmitnahme;

        public Praeferenzen praeferenzen;

        public Transportmittel transportmittel;

        public Mobilitaetseinschraenkungen mobilitaetseinschraenkungen;

        public static Integer getMaxAnzUmstiege(OptionenBuilder optionenBuilder) {
            return optionenBuilder.maxAnzUmstiege;
        }

        public static String getFahrradmitnahme(OptionenBuilder optionenBuilder) {
            return optionenBuilder.fahrradmitnahme;
        }

        public static Praeferenzen getPraeferenzen(OptionenBuilder optionenBuilder) {
            return optionenBuilder.praeferenzen;
        }

        public static Transportmittel getTransportmittel(OptionenBuilder optionenBuilder) {
            return optionenBuilder.transportmittel;
        }

        public static Mobilitaetseinschraenkungen getMobilitaetseinschraenkungen(OptionenBuilder optionenBuilder) {
            return optionenBuilder.mobilitaetseinschraenkungen;
        }

        public OptionenBuilder setMaxAnzUmstiege(int maxAnzUmstiege) {
            this.maxAnzUmstiege = maxAnzUmstiege;
            return this;
        }

        public OptionenBuilder setFahrradmitnahme(String fahrradmitnahme) {
            this.fahrradmitnahme = fahrradmitnahme;
            return this;
        }

        public OptionenBuilder setPraeferenzen(Praeferenzen praeferenzen) {
            this.praeferenzen = praeferenzen;
            return this;
        }

        public OptionenBuilder setTransportmittel(Transportmittel transportmittel) {
            this.transportmittel = transportmittel;
            return this;
        }

        public OptionenBuilder setMobilitaetseinschraenkungen(Mobilitaetseinschraenkungen mobilitaetseinschraenkungen) {
            this.mobilitaetseinschraenkungen = mobilitaetseinschraenkungen;
            return this;
        }

        /**
         * Each call makes a new Optionen from the current builder state; fields never set stay
         * null.
         */
        public Optionen build() {
            return new Optionen(this);
        }
    }
}
