/*
 * Holds one received message record, filled either from an XML DOM element or from the current row
 * of a database cursor. The XML path reads each value in its own try block, so a missing or
 * malformed value leaves only that field at its default while the rest still load. The cursor path
 * reads the same values from fixed column names and catches nothing. The time is stored in the
 * inherited timeMillis field.
 */
package de.norlalin.htd.android.lib.ausk;

import android.database.Cursor;

import de.norlalin.htd.android.lib.client.dao.Journey;
import de.norlalin.htd.android.lib.util.DateUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class contains information about received Nachricht
 *
 */
public class AuskunftMessage extends Journey {

    public int kvp;
    public String message;
    public String html;
    public String url;

    public int getKvp() {
        return kvp;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message text, as shown in the disruption list.
     */
    public String getText() {
        return message;
    }

    public String getHtml() {
        return html;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Constructor for the message
     */
    public AuskunftMessage(Node node) {
        readNode(node);
    }

    /**
     * Reads the contents of the given node into the msg object
     */
    public void readNode(Node node) {
        NamedNodeMap attributes = node.getAttributes();

        try {
            // A missing attribute makes getNamedItem return null, so getNodeValue throws and the
            // catch leaves kvp at 0; a non-numeric value does the same through parseInt.
            this.kvp = Integer.parseInt(attributes.getNamedItem("kvp").getNodeValue());
        } catch (Exception e) {
        }

        try {
            // The parsed timestamp is kept as milliseconds; a missing or unparsable timeStamp
            // leaves timeMillis unchanged.
            this.timeMillis = DateUtil.parseXmlDateTime(attributes.getNamedItem("timeStamp").getNodeValue()).getTimeInMillis();
        } catch (Exception e) {
        }

        try {
            // The text is the value of the first child, which is the message body when that child
            // is a text node; an empty element has no child and leaves message null.
            this.message = node.getFirstChild().getNodeValue();
        } catch (Exception e) {
        }

        try {
            this.html = attributes.getNamedItem("html").getNodeValue();
        } catch (Exception e) {
        }

        try {
            this.url = attributes.getNamedItem("url").getNodeValue();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the message from the current cursor position
     */
    public AuskunftMessage(Cursor c) {
        // The cursor must already be on a row and have all five columns; nothing here catches a
        // failed lookup.
        this.kvp = c.getInt(c.getColumnIndex("kvp"));
        this.message = c.getString(c.getColumnIndex("msg"));
        this.timeMillis = c.getLong(c.getColumnIndex("dt"));
        this.html = c.getString(c.getColumnIndex("html_content"));
        this.url = c.getString(c.getColumnIndex("url"));
    }
}
