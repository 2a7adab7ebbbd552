/*
 * Holds a gebiet XML element as a parameter number plus a text, compared by value.
 */
package de.norlalin.htd.android.lib.ausk.produktParameter;

import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Missing elements are tolerated, leaving parameterNr at 0 and parameterText null, and unknown
 * elements are skipped because strict is off.
 */
@Root(name = "gebiet", strict = false)
public class Gebiet extends XmlObject {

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
     * Gebiet constructor
     */
    public Gebiet(int parameterNr, String parameterText) {
        this.parameterNr = parameterNr;
        this.parameterText = parameterText;
    }

    /**
     * Default constructor for serialization
     */
    public Gebiet() {
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a Gebiet. Texts
     * are compared null-safely after the numbers.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        Gebiet gebiet = (Gebiet) obj;

        if (getParameterNr() != gebiet.getParameterNr())
            return false;
        return getParameterText() != null ? getParameterText().equals(gebiet.getParameterText()) : gebiet.getParameterText() == null;
    }

    /**
     * Agrees with equals, since equal number and text give equal hashes; for example, number 1
     * with a null text gives 31.
     */
    @Override
    public int hashCode() {
        int result = getParameterNr();
        result = 31 * result + (getParameterText() != null ? getParameterText().hashCode() : 0);
        return result;
    }

}
