/*
 * Maps a params XML element to route search values with the Simple XML framework. start, ziel,
 * ankunft, abfahrt and ipsConnectionId each fill a field, any of them may be absent, and unknown
 * elements are ignored. The nested Builder fills the same fields in code.
 */
package de.norlalin.htd.android.lib.dbobj;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "params", strict = false)
public class RouteParams {

    @Element(name="start", required = false)
    public StartPoint start;

    @Element(name="ziel", required = false)
    public ZielPoint destination;

    /**
     * This is boxed so that a missing element stays null; the getters turn null into 0.
     */
    @Element(name="ankunft", required = false)
    public Long arrival;

    @Element(name="abfahrt", required = false)
    public Long departure;

    @Element(name="ipsConnectionId", required = false)
    public String connectionId;

    public long getDeparture() {
        return departure != null ? departure : 0L;
    }

    public long getArrival() {
        return arrival != null ? arrival : 0L;
    }

    @SuppressWarnings("unused")
    public String getConnectionId() {
        return connectionId;
    }

    public StartPoint getStart(){
        return start;
    }

    public ZielPoint getDestination(){
        return destination;
    }

    /**
     * 0 stands for no arrival, so an ankunft element holding 0 also reports false here.
     */
    public boolean hasArrival(){
        return getArrival() != 0L;
    }

    public RouteParams() {
    }

    public RouteParams(Builder builder) {
        this.start = builder.getStart();
        this.destination = builder.getDestination();
        this.arrival = builder.getArrival();
        this.departure = builder.getDeparture();
        this.connectionId = builder.getConnectionId();
    }

    /**
     * The builder uses primitive longs, so a built RouteParams always has non-null arrival and
     * departure. Unset values become 0, which makes hasArrival false. connectionId has no setter
     * and is assigned through its public field.
     */
    public static final class Builder {
        public StartPoint start;
        public ZielPoint destination;
        public long arrival;
        public long departure;
        public String connectionId;

        public StartPoint getStart() {
            return this.start;
        }

        public ZielPoint getDestination() {
            return this.destination;
        }

        public long getArrival() {
            return this.arrival;
        }

        public long getDeparture() {
            return this.departure;
        }

        public String getConnectionId() {
            return this.connectionId;
        }

        public Builder setStart(StartPoint val) {
            this.start = val;
            return this;
        }

        public Builder setArrival(long val) {
            this.arrival = val;
            return this;
        }

        public Builder setDestination(ZielPoint val) {
            this.destination = val;
            return this;
        }

        public Builder setDeparture(long val) {
            this.departure = val;
            return this;
        }

        public RouteParams build() {
            return new RouteParams(this);
        }
    }
}
