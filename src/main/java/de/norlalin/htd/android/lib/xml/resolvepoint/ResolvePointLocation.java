/*
 * Maps the loc element of a point: a gps child stored in the location field and an optional
 * integer destination.
 */
package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.location.LocationXml;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "loc")
public class ResolvePointLocation extends XmlObject {

    @Element(name = "gps", required = false)
    public LocationXml location;

    @Element(required = false)
    public Integer destination;

    public ResolvePointLocation() {
    }

    public Integer getDestination() {

        return destination;
    }

    public LocationXml getGps() {

        return location;
    }

    public static final class Builder {

        public LocationXml gps;
        public Integer destination;

        public Builder() {
        }
    }

    /**
     * The builder's gps feeds the location field, which getGps returns.
     */
    public ResolvePointLocation(Builder builder) {

        location = builder.gps;
        destination = builder.destination;
    }
}
