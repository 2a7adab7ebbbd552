/*
 * Carries three preference values as optional String elements of a praeferenzen XML block, read by
 * Simple XML or assembled through PraeferenzenBuilder, whose build() passes itself to the
 * constructor for a field-by-field copy.
 */
package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false lets unknown child elements pass when parsing instead of failing it.
 */
@Root(name = "praeferenzen", strict = false)
public class Praeferenzen extends XmlObject {
    @Element(required = false, name = "schnelleVerbindungen")
    public String schnelleVerbindungen;

    @Element(required = false, name = "kurzeVerbindungen")
    public String kurzeVerbindungen;

    @Element(required = false, name = "wenigUmstiege")
    public String wenigUmstiege;

    /**
     * Values are returned as stored, null when an element was absent; nothing here interprets
     * their text.
     */
    public String getKurzeVerbindungen() {
        return kurzeVerbindungen;
    }

    public String getSchnelleVerbindungen() {
        return schnelleVerbindungen;
    }

    public String getWenigUmstiege() {
        return wenigUmstiege;
    }

    public Praeferenzen() {
    }

    /**
     * The parameter is the whole builder despite its name; all three values come from it through
     * the static getters.
     */
    public Praeferenzen(PraeferenzenBuilder schnelleVerbindungen) {
        this.schnelleVerbindungen = PraeferenzenBuilder.getSchnelleVerbindungen2(schnelleVerbindungen);
        this.kurzeVerbindungen = PraeferenzenBuilder.getKurzeVerbindungen2(schnelleVerbindungen);
        this.wenigUmstiege = PraeferenzenBuilder.getWenigUmstiege2(schnelleVerbindungen);
    }

    public static final class PraeferenzenBuilder {
        public String schnelleVerbindungen;

        public String kurzeVerbindungen;

        public String wenigUmstiege;

        /**
         * Static accessors take the builder as argument and return one field each.
         */
        public static String getSchnelleVerbindungen2(PraeferenzenBuilder schnelleVerbindungen) {
            return schnelleVerbindungen.schnelleVerbindungen;
        }

        public static String getKurzeVerbindungen2(PraeferenzenBuilder schnelleVerbindungen) {
            return schnelleVerbindungen.kurzeVerbindungen;
        }

        public static String getWenigUmstiege2(PraeferenzenBuilder schnelleVerbindungen) {
            return schnelleVerbindungen.wenigUmstiege;
        }

        public PraeferenzenBuilder setKurzeVerbindungen(String kurzeVerbindungen) {
            this.kurzeVerbindungen = kurzeVerbindungen;
            return this;
        }

        public PraeferenzenBuilder setSchnelleVerbindungen(String schnelleVerbindungen) {
            this.schnelleVerbindungen = schnelleVerbindungen;
            return this;
        }

        public PraeferenzenBuilder setWenigUmstiege(String wenigUmstiege) {
            this.wenigUmstiege = wenigUmstiege;
            return this;
        }

        /**
         * Builds a new Praeferenzen from the current values; fields never set stay null.
         */
        public Praeferenzen build() {
            return new Praeferenzen(this);
        }
    }
}
