/*
 * Maps an "itemMitOrt" XML element onto the fields inherited from Point, adding no fields of its
 * own; the builder only reuses PointBuilder.
 */
package de.norlalin.htd.android.lib.dbobj;

import org.simpleframework.xml.Root;

@Root(name = "itemMitOrt", strict = false)
public class MitOrtPoint extends Point {

    public MitOrtPoint() {
        super();
    }

    public MitOrtPoint(MitOrtPointBuilder b) {
        super(b);
    }

    public static final class MitOrtPointBuilder extends PointBuilder {

        public MitOrtPointBuilder() {
        }
    }
}
