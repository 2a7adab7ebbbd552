/*
 * Holds one catalog row read from a database cursor. The constructor copies each named column into
 * a public field, and getters expose the values. Every column except lists must be present in the
 * cursor, while lists falls back to an empty string when reading it fails.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

public class Catalog {
	public int kvpId = 0;
    public String name = "";
    public String version = "";
    public String xmlData = ""; 
    public String regUrl = ""; 
    public String lists = ""; 
    public String isExternal = ""; 
    public String assortmentDescr = ""; 
    

	public Catalog(Cursor c) {
		this.kvpId = c.getInt(c.getColumnIndex("id_kvp"));
		this.name = c.getString(c.getColumnIndex("name"));
		this.version = c.getString(c.getColumnIndex("ver"));
		this.xmlData = c.getString(c.getColumnIndex("xml_data"));
		this.isExternal = c.getString(c.getColumnIndex("is_external"));
		this.assortmentDescr = c.getString(c.getColumnIndex("assortmentDescr"));
		xmlData.isEmpty();

		this.regUrl = c.getString(c.getColumnIndex("reg_url"));

		// Only this read is guarded: if it throws, for example because the cursor has no lists
		// column, the field stays empty instead of the constructor failing.
		try {
			this.lists = c.getString(c.getColumnIndex("lists"));
		} catch (Exception ignored) {
			this.lists = "";
		}
	}

	/**
	 * A null column value is replaced by an empty string and stored back, so later direct reads of
	 * the public field see it too.
	 */
	public String getLists() {
		if(lists==null){
			lists = "";
		}
		return lists;
	}

	public String getAssortmentDescr() {
		return assortmentDescr;
	}

	public String getXmlData() {
		return xmlData;
	}

	public int getKvpId() {
		return kvpId;
	}
	
	public String getName() {
		return name;
	}

	public String getRegisterUrl() {
		return getRegUrl();
	}

	public String getRegUrl() {
		return regUrl;
	}

	public String getVersion() {
		return version;
	}

	public String getExternalFlag() {
		return isExternal;
	}

}
