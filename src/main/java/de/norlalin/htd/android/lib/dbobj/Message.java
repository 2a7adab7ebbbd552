/*
 * Represents a user message as a Departure subclass, with the title in destination, the text in
 * platform, the id in lineNumber, the date in time and the read state in the cancelled flag. It is
 * built from an XML node, from explicit values or from a cursor. The overridden setCancelled
 * reports every read-state change to the shared HandyTicketDatabase.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.dao.Departure;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Message extends Departure {
	public int iconRes = R.drawable.ic_post;
	
	public Message() {
	}

	/**
	 * Every constructor calls this, so creating a message also calls markMessageRead on the
	 * database, whatever flag is passed.
	 */
	@Override
	public void setCancelled(boolean cancelled) {
		super.setCancelled(cancelled);
		
		HandyTicketDatabase dbHandyTickets = HandyTicketDatabase
				.getInstance(ConnectorRouter.getAppContext());
		dbHandyTickets.markMessageRead(this);
	}

	public int getIconRes(){
		return iconRes;
	}

    public Message(Node node) {
    	super();
    	
    	parseNode(node);
    }

	public void parseNode(Node node) {
    	NodeList nl = node.getChildNodes();
    	
    	// Only child elements named title and text are used, and each is expected to have a first
    	// child holding its value. Other children are skipped.
    	for (int nLauf = 0; nLauf < nl.getLength(); nLauf++) {
			Node nChild = nl.item(nLauf);
			
			if (nChild.getNodeName().compareTo("title") == 0) {
				this.destination = nChild.getFirstChild().getNodeValue();
			} else if (nChild.getNodeName().compareTo("text") == 0) {
				this.platform = nChild.getFirstChild().getNodeValue();
			}
		}
    	
		this.time = new Date();
		setCancelled(false);
    }

    public Message(String title, String msg, boolean isRead) {
    	super();

    	this.destination = title;
    	this.platform = msg;
		this.time = new Date();
		setCancelled(isRead);
    }

	public Message(Cursor c) {
		this.lineNumber  = c.getInt(c.getColumnIndex("id"));
		this.destination = c.getString(c.getColumnIndex("title"));
		this.platform    = c.getString(c.getColumnIndex("msg"));
		this.time        = new Date(c.getLong(c.getColumnIndex("mdate")));
		setCancelled( c.getInt(c.getColumnIndex("gelesen")) == 1 );
	}

	public String getTitle() {
		return destination;
	}

	public String getText() {
		return platform;
	}

	public Date getDate() {
		return time;
	}

	public boolean isRead() {
		return isCancelled();
	}

	public void setRead(boolean read) {
		setCancelled(read);
	}

	public int getId() {
		return lineNumber;
	}
}
