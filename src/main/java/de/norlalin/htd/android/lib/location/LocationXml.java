/*
 * Bridges Android Location and a Simple XML loc element. The lat, long and alt elements bind to
 * mirror fields, and a commit hook copies them into the Location's own coordinates after parsing.
 * The constructors keep both copies in step, and toString renders the object back to XML through
 * XmlUtil.
 */
package de.norlalin.htd.android.lib.location;

import android.location.Location;

import androidx.annotation.Keep;

import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "loc", strict = false)
@Keep
public class LocationXml extends Location {

    /**
     * Mirror fields exist because the XML binding writes fields, not Location setters; a missing
     * element leaves the value at 0.0.
     */
    @Element(name = "lat", required = false)
    public double latitude = 0.0;

    @Element(name = "long", required = false)
    public double longitude = 0.0;

    @Element(name = "alt", required = false)
    public double altitude = 0.0;

    /**
     * The no-argument constructor is needed by the deserializer; the provider name is fixed.
     */
    public LocationXml() {
        super("favorit");
    }

    public LocationXml(String provider) {
        super(provider);
    }

    /**
     * Copies a live Location, then mirrors its coordinates so the serialized form matches the
     * copied values.
     */
    public LocationXml(Location l) {
        super(l);
        this.latitude = l.getLatitude();
        this.longitude = l.getLongitude();
        this.altitude = l.getAltitude();
    }

    public LocationXml(Position p) {
        super("favorit");
        this.setLatitude(Position.getLatitude(p));
        this.latitude = Position.getLatitude(p);
        this.setLongitude(Position.getLongitude(p));
        this.longitude = Position.getLongitude(p);
        this.setAltitude(Position.getAltitude(p));
        this.altitude = Position.getAltitude(p);
    }

    /**
     * Runs after parsing fills the mirror fields; without it, getLatitude and the other getters
     * would report the superclass defaults instead of the parsed values.
     */
    @Commit
    private void applyCoordinates() {
        this.setLatitude(this.latitude);
        this.setLongitude(this.longitude);
        this.setAltitude(this.altitude);
    }

    @Override
    public String toString() {
        // Returns XML, so logging or string concatenation shows the XML form rather than
        // Location's usual text.
        return XmlUtil.toXml(this);
    }

    /**
     * Plain coordinate holder used to build a {@link LocationXml}.
     */
    public final static class Position {
        public double latitude;
        public double longitude;
        public double altitude;

        public static double getLatitude(Position pos) {
            return pos.latitude;
        }

        public static double getLongitude(Position pos) {
            return pos.longitude;
        }

        public static double getAltitude(Position pos) {
            return pos.altitude;
        }
    }
}
