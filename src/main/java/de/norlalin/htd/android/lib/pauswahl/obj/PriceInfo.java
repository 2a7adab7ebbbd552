/*
 * Parses one price-information XML element into public fields: price strings, currency, texts, a
 * selection descriptor, a FilterSet, permission strings and ticket descriptions. While each
 * permission string is read, parseParams splits it into the shared params map, and getValueMap
 * extracts numbered values from the same strings again with a pattern. The other getters derive
 * values from the stored strings: a dot-decimal total price, a digits-only price, free and
 * availability checks, and the text to show, which prefers tickets over tariff info.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceInfo 
{	
	public String price="";
	public String currency ="";
	public String vfdText ="";
	public String tariffInfo ="";
	public String available = "";
	/**
	 * Permission strings in document order; each one has also been passed through parseParams.
	 */
	public Collection<String> permissions = new Vector<String>();
	public ParamDescriptor selection = null;
	public FilterSet set=null;
	/**
	 * Stays "0.0" when there is no "servicefee_mno" element.
	 */
	public String serviceFee = "0.0";
	public String totalPrice = "";
	public String fhgCode = "";
	/**
	 * Keys and values gathered from every permission string; a key that appears in a later
	 * permission overwrites the earlier value.
	 */
	public HashMap<String,String> params = new HashMap<String,String>();
	/**
	 * Ticket descriptions joined by newlines with duplicates removed; "" when there is no
	 * "tickets" element or it holds no descriptions.
	 */
	public String tickets = "";

	/**
	 * A null node leaves every field at its default.
	 */
	public PriceInfo(Node pauswahl)
	{	
		
		if (pauswahl != null)
		{		
			NodeList nl = pauswahl.getChildNodes();
			for (int i=0;i<nl.getLength() ;i++)
			{	
			
				Node nd = nl.item(i);
				LogHelper.debug("PreisAuskunft","Found node " + nd.getNodeName());
				
				 // "available" is checked on its own, outside the else-if chain below; its text
				 // feeds isAvailable.
				 if (nd.getNodeName().compareTo("available") == 0)
					this.available = textOf(nd);
				
				if (nd.getNodeName().compareTo("selection") == 0)
					selection = new ParamDescriptor(nd);
				else
					if (nd.getNodeName().compareTo("set") == 0)
						set = new FilterSet(nd);
					else
						if (nd.getNodeName().compareTo("preis") == 0)
							this.price = this.textOf(nd);
						else
							if (nd.getNodeName().compareTo("servicefee_mno") == 0)								
								this.serviceFee = this.textOf(nd);
							else
								if (nd.getNodeName().compareTo("total_price") == 0)	
									this.totalPrice = this.textOf(nd);
								else
									if (nd.getNodeName().compareTo("waehrung") == 0)
										this.currency= this.textOf(nd);
									else
										if (nd.getNodeName().compareTo("vfdtext") == 0)
											this.vfdText = this.textOf(nd);
										else
											if (nd.getNodeName().compareTo("fhgCode") == 0)	
												this.fhgCode = this.textOf(nd);
											else
												if (nd.getNodeName().compareTo("berechtigungen") == 0)
												{										
													NodeList nl3 = nd.getChildNodes();
													for (int i3=0;i3<nl3.getLength() ;i3++)
													{	
														Node nd3 = nl3.item(i3);
														// Each permission is split into params before it is
														// stored, so params is complete once the constructor
														// ends.
														if (nd3.getNodeName().compareTo("berechtigung") == 0)
														{
															String perm = textOf(nd3);
															parseParams(perm);
															permissions.add(perm);
														}
													}
												}
												else
													if (nl.item(i).getNodeName().compareTo("tarifinfo") == 0)
													{
														// Only the first child's value is used. "#br#"
														// markers become line breaks, so "Zone A#br#Zone B"
														// becomes two lines.
														if (nl.item(i).getChildNodes().getLength() > 0)
														{
															this.tariffInfo=nl.item(i).getChildNodes().item(0).getNodeValue();															
															this.tariffInfo=this.tariffInfo.replace("#br#", "\n");															
														}
													} else if (nl.item(i).getNodeName().compareTo("tickets") == 0) {
														// Any exception while reading tickets is swallowed,
														// and tickets keeps whatever was appended up to that
														// point.
														try {													   
														    // read ticket infos
														    List<String> allTickets = new ArrayList<String>();														    
														    NodeList l = nd.getChildNodes();

														    if (l.getLength() > 0) {
														    	
														    	// Walks two levels below "tickets" and collects the
														    	// text of every "tariffInfo" grandchild, keeping
														    	// first-seen order and dropping exact duplicates.
														    	for (int k = 0; k < l.getLength(); k++) {
														    		NodeList l2 = l.item(k).getChildNodes();
														    		if (l2.getLength() > 0) {
														    			
														    			for (int s = 0; s < l2.getLength(); s++) {
														    				Node currentNode = l2.item(s);
														    				
														    				if (currentNode.getNodeName().equals("tariffInfo")) {
														    					 String tiket = currentNode.getTextContent();
														    					 if (!allTickets.contains(tiket)) {
														    						 allTickets.add(tiket);
														    					 }
														    				}
														    				
														    			}
														    			
														    		}
														    	}
														    	
														    }
														    
														    if (!allTickets.isEmpty()) {
														    	// Example: descriptions "A" and "B" give "•A\n•B",
														    	// while a single "A" gives "A" with no bullet.
														    	for (int k = 0; k < allTickets.size(); k++) {
														    		// new line before every ticket but the first
														    		tickets += (k != 0) ? "\n" : "";
														    		// bullet point only if there is more than one ticket
														    		tickets += allTickets.size() > 1 ? "•" : "";
														    		tickets += allTickets.get(k);
														    	}
														    }
														    												   
														    
														} catch (Exception e) {
															
														}
												}
			}
		}
	}

	/**
	 * Splits on '#' and ignores the part before the first '#'. Each non-empty later part is split
	 * on '=' into a key and a value, with "" when there is no value. For example,
	 * "Ticket#01=5#02=" puts 01→"5" and 02→"". Only the text between the first and second '=' is
	 * kept as the value.
	 */
	public final void parseParams (String perm)
	{	
		String[] pms = perm.split("#");

		if (pms.length > 0)
		{
			for (int i=1;i < pms.length;i++)
			{
				if (pms[i].length() != 0)
				{
					String[] ps = pms[i].split("=");
					this.params.put(ps[0],ps.length == 1 ? "" : ps[1]);
				}
			}
		}

	}

	/***
	 * Gibt eine Map mit Parametern <Parameter1 = Value1, Parameter2 = Value2...> zurück
	 */
	public Collection<HashMap<String, String>> getValueMap() {
		// Returns a one-element collection holding a single map merged over all permissions, where
		// later keys overwrite earlier ones.
		Collection<HashMap<String, String>> paramValueMaps = new Vector<HashMap<String, String>>();
		
		HashMap<String, String> paramValueMap = new HashMap<String, String>();
		
		// parse permissions
		for (String perm : this.getPermissions()) {
			// The pattern matches '#', digits, '=', then a run of letters (including Latin-1
			// accented ones), digits, spaces and -_.:/. The run ends at any other character, such
			// as the next '#'. Example: "X#01=Zone A#02=3" yields 01→"Zone A" and 02→"3".
			Pattern p = Pattern.compile("#\\d+=[A-Za-z0-9À-ÖØ-öø-ÿ0-9\\-_.:/ ]+");
			Matcher m = p.matcher(perm);
			
			while(m.find()) {
				String[] splittedParam = m.group().split("=");
				paramValueMap.put(splittedParam[0].replace("#", ""), splittedParam[1]);
			}
		}
		
		paramValueMaps.add(paramValueMap);
		
		return paramValueMaps;
	}

	/**
	 * Gibt getTotalPriceText() als BigDecimal zurück
	 */
	public BigDecimal getPriceDecimal() {
		// "2,50" becomes 2.50. An empty or non-numeric total price makes the BigDecimal
		// constructor throw NumberFormatException.
		BigDecimal priceDecimal = new BigDecimal(getTotalPriceText());
		return priceDecimal;
	}

	/**
	 * Fahrgeldcode
	 */
	public String getFhgCode() {
		return fhgCode;
	}

	
	/** Ersetzt bei der GesamtPreis(TotalPrice)-String Ersetzungen von , nach .
	 * @return TotalPrice-String mit .
	 */
	public String getTotalPriceText() {
		String newTotalPrice = totalPrice.replace(",", ".");
		return newTotalPrice;
	}
	
	public String getPrice() {
		return price;
	}

	public String getPriceDigits() {
		// Removes both separators, so "1.234,50" becomes "123450".
		String priceDigits = price.replaceAll("\\.", "").replaceAll(",", "");
		return priceDigits;
	}
	
	public String getTotalPrice() {
		return totalPrice;
	}

	public ParamDescriptor getSelection() {
		return selection;
	}

	public String getServiceFee() {
		return serviceFee;
	}

	public FilterSet getSet() {
		return set;
	}
	
	/**
	 * Liefert den Tarifinfo-Text oder wenn vorhanden den Tickettext zurück 
	 */
	public String getDisplayText () {
		// Which text wins is decided by StringUtils.isValid on tickets.
		return StringUtils.isValid(tickets) ? tickets : tariffInfo;		
 	}

	public String getParam01()
	{
		// Returns the value of key "01" from params, or null when no permission carried that key.
		return this.params.get("01");		
	}


	/**
	 * Berechtigungen, welche der Fahrschein enthält
	 */
	public  Collection<String> getPermissions () {
		return permissions;
	}



	public String getVfdText() {
		// A null vfdText is replaced by "" and stored.
		if (vfdText == null) {
			vfdText = "";
		}
		return vfdText;
	}

	/**
	 * Diese Währung gilt für alle Preis angaben in diesem Objekt
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * Liefert TRUE wenn der Fahrschein kostenlos ist
	 */
	public boolean isFree() {
		// The price counts as free when it is only zeros once ',' and '.' are removed, e.g.
		// "0,00". An empty price is not free.
		return price.replaceAll("[,.]", "").matches("[0]+");
	}


	public final String textOf (Node nd)
	{
		// Returns the value of the first child node, or "" for an element with no children.
		return nd.getChildNodes().getLength() > 0 ? nd.getChildNodes().item(0).getNodeValue () : "";
	}
	
	public boolean isAvailable()
	{
		// A missing "available" element (empty string) counts as available. Otherwise only exactly
		// "true" does, so "TRUE" or "false" give false.
		return (this.available.length() == 0 || this.available.equals("true")) ? true : false; 
	}
	
}
