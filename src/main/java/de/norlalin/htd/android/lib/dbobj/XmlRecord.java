/*
 * Carries one stored XML entry, a kvp id, a type number and an arrival flag, built either from
 * values or from a cursor row. parseRoute maps the XML to a RouteInfo and returns its start and
 * destination points, setting the arrival flag from the parsed data.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.xml.util.XmlUtil;

public class XmlRecord extends Object {

    /*
     * member fields
     */
    public int kvpId = 0;
    public int type = 0;
    public boolean arrival;
    public String xmlData = "";

    public XmlRecord(int pKvpId, int pType, String pXmlData) {
        kvpId = pKvpId;
        type = pType;
        xmlData = pXmlData;
        // arrival starts as true and changes only when parseRoute succeeds.
        arrival = true;
    }

    /**
     * The cursor must sit on a row holding the id_kvp, typ and xml_data columns.
     */
    public XmlRecord(Cursor cursor) {
        kvpId = 0;
        type = 0;
        xmlData = "";
        arrival = true;
        cursor.getInt(cursor.getColumnIndex("id"));
        kvpId = cursor.getInt(cursor.getColumnIndex("id_kvp"));
        type = cursor.getInt(cursor.getColumnIndex("typ"));
        xmlData = cursor.getString(cursor.getColumnIndex("xml_data"));
    }

    public boolean isArrival() {
        return arrival;
    }

    public int getKvpId() {
        return kvpId;
    }

    public Point[] parseRoute() {
        // Replaces every "ort>" text, so both "<ort>" and "</ort>" become ortText tags before
        // RouteInfo is read.
        RouteInfo routeInfo = XmlUtil.fromXml(RouteInfo.class, xmlData.replace("ort>", "ortText>"));
        if (routeInfo != null) {
            // Overwrites arrival with the ankunft flag, so isArrival() reflects that flag after a
            // successful parse.
            arrival = routeInfo.isAnkunft();
            // Either point can be null when its element was missing from the XML.
            return new Point[]{routeInfo.getStart(), routeInfo.getZiel()};
        } else {
            return null;
        }
    }

    public int getType() {
        return type;
    }

    public String getXmlData() {
        return xmlData;
    }
}
