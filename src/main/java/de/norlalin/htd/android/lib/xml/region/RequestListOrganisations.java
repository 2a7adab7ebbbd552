/*
 * Request body that sends an optional gps location and an optional search string as child elements
 * of listOrganisations. Either may stay null because both are marked required=false.
 */
package de.norlalin.htd.android.lib.xml.region;

import de.norlalin.htd.android.lib.location.LocationXml;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "listOrganisations", strict = false)
public class RequestListOrganisations extends XmlObject {

    @Element(name = "gps", required = false)
    public LocationXml gps;

    @Element(name = "search", required = false)
    public String search;

    public void setGps(LocationXml in_gps) {

        gps = in_gps;
    }

    public void setSearch(String in_search) {

        search = in_search;
    }

    public RequestListOrganisations() {
    }

    public static final class Builder {

        public LocationXml gps;
        public String search;

        public Builder() {
        }

        public RequestListOrganisations build() {

            return new RequestListOrganisations(this);
        }
    }

    /**
     * Goes through the setters, so builder values land in the same fields a caller could set
     * later; Builder.build passes the builder itself here.
     */
    public RequestListOrganisations(Builder builder) {

        setGps(builder.gps);
        setSearch(builder.search);
    }

}
