/*
 * Wraps a downloadable document as a Timetable subclass and reuses the inherited fields: regionId
 * carries the KVP id, rawName the server file name, extension the type and orgId the row id.
 * Instances come from explicit values, an XML node or a database cursor. saveToDatabase and
 * setDeleted work through the shared HandyTicketDatabase instance. The local copy is addressed
 * through the inherited getRegionName and checkExists.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.client.dao.Timetable;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtils;

import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Document extends Timetable {

	public void setDeleted(boolean deleted) {
		if(deleted){
			HandyTicketDatabase dbHandyTickets = HandyTicketDatabase
					.getInstance(ConnectorRouter.getAppContext());
			dbHandyTickets.deleteDocument(this);
		}
		FileUtils.deleteFile(ConnectorRouter.getAppContext(), getRegionName());
    }

	public int getKvpId() {
		return regionId;
	}

	public void saveToDatabase() {
		HandyTicketDatabase dbHandyTickets = HandyTicketDatabase
				.getInstance(ConnectorRouter.getAppContext());
		dbHandyTickets.storeDocument(this, true);
	}

	public Document(int kvpId, String name, String extension) {
		super();

		this.rawName = name;
		this.extension = extension;
		// A document built this way is stamped with the current time, not with a server date.
		this.date = new Date();
		this.regionId = kvpId;
	}

	public Document(int kvpId, Node node) {
		super();

		this.regionId = kvpId;
		parseNode(node);
    }

	public void parseNode(Node node) {
		NamedNodeMap atts = node.getAttributes();

		// A missing name or type attribute becomes an empty string. The date attribute must be
		// present, because its value is read without a null check.
		rawName = (atts.getNamedItem("name") == null) ? ""
				: atts.getNamedItem("name").getNodeValue();

		extension = (atts.getNamedItem("type") != null) ? atts
				.getNamedItem("type").getNodeValue() : "";

		date = DateUtil.parseXmlDateTime(atts.getNamedItem("date").getNodeValue()).getTime();
    }

    public Document(Cursor c) {
    	super();

    	this.orgId     = c.getInt(c.getColumnIndex("id"));
    	this.regionId  = c.getInt(c.getColumnIndex("kvp"));
    	this.rawName   = c.getString(c.getColumnIndex("docname"));
    	this.extension = c.getString(c.getColumnIndex("doctype"));
    	// docdate is stored as text and parsed with the same XML date-time parser the node path
    	// uses.
    	this.date      = DateUtil.parseXmlDateTime(
    					 c.getString(c.getColumnIndex("docdate"))).getTime();
	}

	/** The name the server knows the file by. */
	public String getFileName() {
		return rawName;
	}

	public String getFileType() {
		return extension;
	}

	/** The name the file is stored under on the device. */
	public String getLocalFileName() {
		return getRegionName();
	}

	public boolean isDownloaded() {
		return checkExists();
	}
}
