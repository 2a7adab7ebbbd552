/*
 * Gives a Point the XML root name "start" so it serializes as a start element; it can be made
 * empty, copied from a Point, or built.
 */
package de.norlalin.htd.android.lib.dbobj;

import org.simpleframework.xml.Root;

@Root(name = "start", strict = false)
public final class StartPoint extends Point {

    public StartPoint() {
    }

    public StartPoint(Point point) {
        super(point);
    }

    public StartPoint(StartPointBuilder b) {
        super(b);
    }

    public static final class StartPointBuilder extends PointBuilder {

        public StartPointBuilder() {
        }
    }
}
