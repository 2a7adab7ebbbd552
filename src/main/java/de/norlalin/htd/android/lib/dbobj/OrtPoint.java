/*
 * Maps an "ort" XML element that is a Point and also carries a list of nested Point "item"
 * children. The deserializer fills item directly, and OrtPointBuilder supplies the list through
 * its points field.
 */
package de.norlalin.htd.android.lib.dbobj;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * XML Structure:
 * _<ort>
 * _<item>
 * _<item>
 * _<point>
 * ...
 */
@Root(name = "ort", strict = false)
public class OrtPoint extends Point {

    /**
     * inline = true reads the "item" elements straight under "ort" with no wrapping list element;
     * the list stays null when none are present.
     */
    @ElementList(entry = "item", inline = true, name = "item", required = false)
    public List<Point> item;

    public OrtPoint() {
        super();
    }

    public List<Point> getItemList() {
        return item;
    }

    public OrtPoint(OrtPointBuilder b) {
        super(b);
        this.item = b.points;
    }

    public static final class OrtPointBuilder extends PointBuilder {

        public List<Point> points;

        public OrtPointBuilder() {
        }
    }
}
