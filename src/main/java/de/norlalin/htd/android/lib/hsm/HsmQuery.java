/*
 * Fixed request for a departure-monitor query, in which a Builder collects start and end point,
 * resolver, options, text, time, mode and three boolean switches through chained setters. build()
 * copies those values into the final fields of a new HsmQuery, and fields left unset keep Java
 * defaults: references null, flags false, mode 0. The constructor reads the builder through its
 * static accessors, so the builder can be changed and built again without affecting queries
 * already made, though the referenced objects themselves are shared.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.ausknft.Optionen;

import java.util.Calendar;

/**
 * HSM Anfrage
 */
public class HsmQuery {
    public final LocationResolution resolver;

    public final Point startPoint;
    public final Point endPoint;

    public final Optionen options;
    public final String text;

    public final boolean departureOnly;
    public final boolean noChange;
    public final boolean includeMeans;
    public final int mode;

    public final Calendar time;

    public LocationResolution getResolver() {
        return resolver;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    /**
     * A missing time means now: each call then creates a new Calendar for the current moment, so
     * two calls can return different instants. A set time is returned as the same object, so
     * changes made to it later are seen by the query.
     */
    public Calendar getTime() {
        if (time==null) {
            return Calendar.getInstance();
        } else {
            return time;
        }
    }

    public int getMode() {
        return mode;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Optionen getOptions() {
        return options;
    }

    public String getText() {
        return text;
    }


    public boolean isIncludeMeans() {
        return includeMeans;
    }

    public boolean isNoChange() {
        return noChange;
    }


    public boolean isDepartureOnly() {
        return departureOnly;
    }



    /**
     * Every field is taken from the builder at construction; a null builder throws
     * NullPointerException at the first accessor.
     */
    public HsmQuery(HsmQuery.Builder builder) {
        this.text = HsmQuery.Builder.getText(builder);
        this.options = HsmQuery.Builder.getOptions(builder);
        this.startPoint = HsmQuery.Builder.getStartPoint(builder);
        this.endPoint = HsmQuery.Builder.getEndPoint(builder);
        this.time = HsmQuery.Builder.getTime(builder);
        this.mode = HsmQuery.Builder.getMode(builder);
        this.departureOnly = HsmQuery.Builder.isDepartureOnly(builder);
        this.noChange = HsmQuery.Builder.isNoChange(builder);
        this.includeMeans = HsmQuery.Builder.isIncludeMeans(builder);

        this.resolver = HsmQuery.Builder.getResolver(builder);
    }

    /**
     * Fields are public and the setters return this, so calls can be chained, e.g. new
     * Builder().setStartPoint(p).setMode(1).build(); nothing is validated before build.
     */
    public static final class Builder {
        public LocationResolution resolver;

        public Point startPoint;
        public Point endPoint;
        public Optionen options;
        public String text;
        public boolean departureOnly;
        public boolean noChange;
        public boolean includeMeans;
        public int mode;
        public Calendar time;

        public HsmQuery.Builder setText(String value) {
            this.text = value;
            return this;
        }

        public HsmQuery.Builder setEndPoint(Point value) {
            this.endPoint = value;
            return this;
        }

        public HsmQuery.Builder setNoChange(boolean value) {
            this.noChange = value;
            return this;
        }

        public HsmQuery.Builder setOptions(Optionen value) {
            this.options = value;
            return this;
        }

        public HsmQuery.Builder setDepartureOnly(boolean value) {
            this.departureOnly = value;
            return this;
        }

        public HsmQuery.Builder setStartPoint(Point value) {
            this.startPoint = value;
            return this;
        }


        public HsmQuery.Builder setTime(Calendar value) {
            this.time = value;
            return this;
        }

        public HsmQuery.Builder setMode(int value) {
            this.mode = value;
            return this;
        }

        public HsmQuery.Builder setIncludeMeans(boolean value) {
            this.includeMeans = value;
            return this;
        }

        public HsmQuery.Builder setResolver(LocationResolution value) {
            this.resolver = value;
            return this;
        }




        /**
         * Each call makes a new HsmQuery from the current field values, so one builder can produce
         * several queries.
         */
        public HsmQuery build() {
            return new HsmQuery(this);
        }

        /**
         * Static accessors through which the HsmQuery constructor reads the fields; they add no
         * checks or defaults, so getTime here can return null even though HsmQuery.getTime never
         * does.
         */
        public static String getText(HsmQuery.Builder instance) {
            return instance.text;
        }

        public static Point getEndPoint(HsmQuery.Builder instance) {
            return instance.endPoint;
        }

        public static Optionen getOptions(HsmQuery.Builder instance) {
            return instance.options;
        }

        public static boolean isNoChange(HsmQuery.Builder instance) {
            return instance.noChange;
        }

        public static boolean isDepartureOnly(HsmQuery.Builder instance) {
            return instance.departureOnly;
        }

        public static Point getStartPoint(HsmQuery.Builder instance) {
            return instance.startPoint;
        }

        public static Calendar getTime(HsmQuery.Builder instance) {
            return instance.time;
        }

        public static int getMode(HsmQuery.Builder instance) {
            return instance.mode;
        }

        public static boolean isIncludeMeans(HsmQuery.Builder instance) {
            return instance.includeMeans;
        }

        public static LocationResolution getResolver(HsmQuery.Builder instance) {
            return instance.resolver;
        }


    }



}
