/*
 * Holds the price, currency, terms text and permissions that the constructor reads once from one
 * XML element. getAgText falls back to the permission descriptions when the element gave no terms
 * text.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.util.XmlHelper;

import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceAgInfo {
	
	public String price = "";
	public String currency = "";
	public String agText = "";
	
	public Collection<Ticket2> permissions = new Vector<Ticket2>();
	
	/**
	 * A null node leaves every field at its empty default and the permission list empty.
	 */
	public PriceAgInfo(Node ndPriceAgInfo) {
		if (ndPriceAgInfo == null)
			return;
		
		NodeList nl = ndPriceAgInfo.getChildNodes();
		for (int i=0;i<nl.getLength() ;i++)
		{							
			Node nd = nl.item(i);
			
			// The text of "preis", "waehrung" and "agText" is taken through XmlHelper.getNodeText;
			// a repeated element replaces the earlier text.
			if (nd.getNodeName().compareTo("preis") == 0)
				this.price = XmlHelper.getNodeText(nd);
			else
			if (nd.getNodeName().compareTo("waehrung") == 0)
				this.currency = XmlHelper.getNodeText(nd);
			else
				if (nd.getNodeName().compareTo("agText") == 0)
					this.agText= XmlHelper.getNodeText(nd);
			else
				if (nd.getNodeName().compareTo("nutzerName") == 0)
					XmlHelper.getNodeText(nd);
			else
				if (nd.getNodeName().compareTo("nutzerBirthDate") == 0)
					XmlHelper.getNodeText(nd);
			else
				if (nd.getNodeName().compareTo("nutzerKMTyp") == 0)
					XmlHelper.getNodeText(nd);
			else
			if (nd.getNodeName().compareTo("berechtigungen") == 0) {										
				NodeList nl3 = nd.getChildNodes();
				for (int i3=0;i3<nl3.getLength() ;i3++)
				{								
					Node nd3 = nl3.item(i3);
					// Each "berechtigung" child of "berechtigungen" becomes a Ticket2 built from
					// that node and is appended in document order; other children are skipped.
					if (nd3.getNodeName().compareTo("berechtigung") == 0)
						this.permissions.add(new Ticket2(nd3));
				}
			}					
		}
	}
	
	/**
	 * Hole Text der AGBs
	 */
	public String getAgText() {
		// When no terms text was read, builds it from the permission descriptions joined by single
		// spaces and stores it, so later calls return it directly. For example, "A" and "B" give
		// "A B". With no permissions it stays "".
		if (this.agText == null || this.agText.length() == 0) {
			
			for (Ticket2 t : this.permissions) {
				this.agText = this.agText + t.getDescription() + " ";
			}
			this.agText = this.agText.trim();
		}
		return this.agText;
	
	}
	
	/**
	 * Berechtigungen
	 * @return Berechtigungen
	 */
	public Collection<Ticket2> getPermissions() {
		return this.permissions;
	}
	
	/**
	 * Liefert den Preis zurück
	 * @return Preis
	 */
	public String getPrice() {
		return this.price;
	}
	
	public String getCurrency() {
		return this.currency;
	}

}
