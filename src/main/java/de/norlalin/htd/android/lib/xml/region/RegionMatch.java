/*
 * Maps the optional text content of a match element to value, which may stay null; the second
 * constructor sets it directly.
 */
package de.norlalin.htd.android.lib.xml.region;

import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "match", strict = false)
public class RegionMatch extends XmlObject {

    @Text(required = false)
    public String value;

    public RegionMatch() {
    }

    public String getValue() {

        return value;
    }

    public RegionMatch(final String in_value) {
        super();

        value = in_value;
    }

}
