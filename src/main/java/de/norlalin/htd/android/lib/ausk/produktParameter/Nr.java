/*
 * Wraps the universalTyp value of an nr XML element, and equality is decided by that string alone.
 */
package de.norlalin.htd.android.lib.ausk.produktParameter;

import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With required = false, an absent universalTyp leaves the field null, a case that equals and
 * hashCode both handle.
 */
@Root(name = "nr", strict = false)
public class Nr extends XmlObject {

    @Element(name = "universalTyp", required = false)
    public String universalTyp;

    public String getUniversalTyp() {
        return universalTyp;
    }

    /**
     * Nr constructor
     */
    public Nr(String universalTyp) {
        this.universalTyp = universalTyp;
    }

    /**
     * Default constructor for serialization
     */
    public Nr() {
    }

    /**
     * Two instances are equal when both hold null or equal strings, and their classes must match
     * exactly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        Nr nr = (Nr) obj;

        return getUniversalTyp() != null ? getUniversalTyp().equals(nr.getUniversalTyp()) : nr.getUniversalTyp() == null;
    }

    /**
     * A null value hashes to 0, matching equals, which treats two nulls as equal.
     */
    @Override
    public int hashCode() {
        return getUniversalTyp() != null ? getUniversalTyp().hashCode() : 0;
    }

}
