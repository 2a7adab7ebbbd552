/*
 * Gives a Point the XML root name "ziel" so it serializes as a destination element; it can be made
 * empty, copied from a Point, or built.
 */
package de.norlalin.htd.android.lib.dbobj;

import org.simpleframework.xml.Root;

@Root(name = "ziel", strict = false)
public final class ZielPoint extends Point {

    public ZielPoint() {
    }

    public ZielPoint(Point point) {
        super(point);
    }

    public ZielPoint(ZielPointBuilder b) {
        super(b);
    }

    public static final class ZielPointBuilder extends PointBuilder {

        public ZielPointBuilder() {
        }
    }
}
