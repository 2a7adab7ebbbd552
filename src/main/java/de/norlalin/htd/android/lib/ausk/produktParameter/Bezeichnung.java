/*
 * Maps a bezeichnung XML element to a parameter number and a text, with value equality over both.
 */
package de.norlalin.htd.android.lib.ausk.produktParameter;

import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets unknown child elements pass. required = false means a missing parameterNr
 * stays 0 and a missing parameterText stays null.
 */
@Root(name = "bezeichnung", strict = false)
public class Bezeichnung extends XmlObject {

    @Element(name = "parameterNr", required = false)
    public int parameterNr;

    @Element(name = "parameterText", required = false)
    public String parameterText;

    public int getParameterNr() {
        return parameterNr;
    }

    public String getParameterText() {
        return parameterText;
    }

    /**
     * Bezeichnung constructor
     */
    public Bezeichnung(int parameterNr, String parameterText) {
        this.parameterNr = parameterNr;
        this.parameterText = parameterText;
    }

    /**
     * Default constructor for serialization
     */
    public Bezeichnung() {
    }

    /**
     * Equal only to an object of exactly this class with the same number and the same text; two
     * null texts count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        Bezeichnung bezeichnung = (Bezeichnung) obj;

        if (getParameterNr() != bezeichnung.getParameterNr())
            return false;
        return getParameterText() != null ? getParameterText().equals(bezeichnung.getParameterText()) : bezeichnung.getParameterText() == null;
    }

    /**
     * The number times 31 plus the text's hash, with a null text adding 0; for example, number 2
     * with a null text gives 62.
     */
    @Override
    public int hashCode() {
        int result = getParameterNr();
        result = 31 * result + (getParameterText() != null ? getParameterText().hashCode() : 0);
        return result;
    }

}
