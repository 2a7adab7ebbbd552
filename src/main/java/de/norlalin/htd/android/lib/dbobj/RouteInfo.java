/*
 * Reads a route description from an "aa" XML element: a start point, a destination point and an
 * arrival flag. All three are optional, so absent elements leave the points null and ankunft
 * false.
 */
package de.norlalin.htd.android.lib.dbobj;

import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "aa", strict = false)
public class RouteInfo extends XmlObject {

    @Element(name = "start", required = false)
    public Point start;

    @Element(name = "ziel", required = false)
    public Point ziel;

    @Element(name = "ankunft", required = false)
    public boolean ankunft;

    public boolean isAnkunft() {
        return ankunft;
    }

    public Point getStart() {
        return start;
    }

    public Point getZiel() {
        return ziel;
    }
}
