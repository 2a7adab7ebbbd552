/*
 * Holds one KVP entry row, which can be read from a cursor, assembled through the nested Builder,
 * and turned back into an INSERT statement by toInsertSql. The cursor constructor fills every
 * field including id. The Builder path keeps whatever id the builder carries, and toInsertSql
 * leaves id out of its column list.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class KvpEntry {
	/**
	 * -1 is the default both here and in Builder; only the cursor constructor or an explicit setId
	 * replaces it.
	 */
	public int id = -1;

    public String dispName = "";

    public String description = "";

    public int kvpId = 0;
    
    public int type = 0;
    
    public String version = "";

    public String xmlData = ""; 

	public long dateCreation = 0L;

	public void setId(int id) {
		this.id = id;
	}
	public void setKvpId(int kvpId) {
		this.kvpId = kvpId;
	}
	public void setType(int type) {
		this.type = type;
	}

	@SuppressWarnings("unused")
	public int getId() {
		return id;
	}

	@SuppressWarnings("unused")
	public int getKvpId() {
		return kvpId;
	}

	public int getType() {
		return type;
	}
	public String getVersion() {
		return version;
	}
	public String getXmlData() {
		return xmlData;
	}

	public KvpEntry(Cursor cursor) {
        id  = cursor.getInt(cursor.getColumnIndex("id"));
        kvpId  = cursor.getInt(cursor.getColumnIndex("id_kvp"));
        type  = cursor.getInt(cursor.getColumnIndex("typ"));
        dateCreation  = cursor.getLong(cursor.getColumnIndex("date_creation"));
        dispName  = cursor.getString(cursor.getColumnIndex("disp_name"));
        description  = cursor.getString(cursor.getColumnIndex("beschreibung"));
        version  = cursor.getString(cursor.getColumnIndex("ver"));
        xmlData = cursor.getString(cursor.getColumnIndex("xml_data"));
	}

	public void setDateCreation(long dateCreation) {
		this.dateCreation = dateCreation;
	}

	public long getDateCreation() {
		return dateCreation;
	}
	public String getDispName() {
		return dispName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	/**
	 * The numeric fields are concatenated as plain literals. Each string is passed through
	 * sqlEscapeString, which quotes it and doubles inner single quotes, so a description of it's
	 * becomes 'it''s'. The table name goes in as given.
	 */
	public String toInsertSql(String tableName){
		return "INSERT INTO "+tableName+"(id_kvp, typ, date_creation, disp_name, beschreibung, ver, xml_data) VALUES ("+getKvpId()+", "+getType()+", "+dateCreation+", "+
				DatabaseUtils.sqlEscapeString(dispName)+","+
				DatabaseUtils.sqlEscapeString(description)+","+
				DatabaseUtils.sqlEscapeString(version)+","+
				DatabaseUtils.sqlEscapeString(xmlData)+")";
	}



	/**
	 * Copies the builder's values through the setters. Strings left unset in the builder arrive as
	 * null rather than as the empty-string field defaults.
	 */
	public KvpEntry(Builder builder) {
		setId(builder.getId());
		builder.getFlags();
		setDispName(builder.getDispName());
		setDescription(builder.getDescription());
		setKvpId(builder.getKvpId());
		setType(builder.getType());
		setVersion(builder.getVersion());
		xmlData = builder.getXmlData();
		setDateCreation(builder.getDateCreation());
	}

	/**
	 * Collects values through chained setters. id, flags and xmlData have no setter and are
	 * assigned through their public fields.
	 */
	public static final class Builder {
		public int id = -1;
		public int flags;
		public String dispName;
		public String description;
		public int kvpId;
		public int type;
		public String version;
		public String xmlData;
		public long dateCreation;

		public Builder() {
		}

		public int getId() {
			return this.id;
		}

		public int getFlags() {
			return this.flags;
		}

		public String getDispName() {
			return this.dispName;
		}

		public String getDescription() {
			return this.description;
		}

		public int getKvpId() {
			return this.kvpId;
		}

		public int getType() {
			return this.type;
		}

		public String getVersion() {
			return this.version;
		}

		public String getXmlData() {
			return this.xmlData;
		}

		public long getDateCreation() {
			return this.dateCreation;
		}

		public Builder setDescription(String val) {
			this.description = val;
			return this;
		}

		public Builder setDispName(String val) {
			this.dispName = val;
			return this;
		}

		public Builder setVersion(String val) {
			this.version = val;
			return this;
		}

		public Builder setKvpId(int val) {
			this.kvpId = val;
			return this;
		}

		public Builder setType(int val) {
			this.type = val;
			return this;
		}
		public Builder setDateCreation(long val) {
			this.dateCreation = val;
			return this;
		}

		public KvpEntry build() {
			return new KvpEntry(this);
		}
	}
}
