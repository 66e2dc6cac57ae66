/*
 * Holds one profile row with kvp id, type, display name, description, version and an XML payload,
 * read from a cursor or assembled in memory, and turns it into an INSERT statement for a table the
 * caller names.
 */
package unnamed;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class ProfileRecord {
	private int id;
	private int kvpId;
	private int type;
	private String dispName = "";
	private String description = "";
	private String version = "";
	private String xmlData = "";
	
	public ProfileRecord(int kvpId, int type, String dispName, String description,
			String version) {
		super();
		// In-memory records get id -1, and xmlData stays '' until setXmlData is called.
		// toInsertSql leaves id out of the column list, so the table supplies it.
		this.id = -1;
		this.kvpId = kvpId;
		this.type = type;
		this.dispName = dispName;
		this.description = description;
		this.version = version;
	}
	
	public ProfileRecord(Cursor c){
		super();
		this.id = c.getInt(c.getColumnIndex("id"));
		this.kvpId = c.getInt(c.getColumnIndex("id_kvp"));
		this.type = c.getInt(c.getColumnIndex("typ"));
		this.dispName = c.getString(c.getColumnIndex("disp_name"));
		this.description = c.getString(c.getColumnIndex("beschreibung"));
		this.version = c.getString(c.getColumnIndex("ver"));
		this.xmlData = c.getString(c.getColumnIndex("xml_data"));
	}
	
	public int getId(){
		return id;
	}
	
	/**
	 * Column names and values are appended in the same order and must stay aligned. tablename is
	 * inserted as given, and numbers are written bare. Strings go through
	 * DatabaseUtils.sqlEscapeString, which quotes them and doubles inner quotes, so a description
	 * it's becomes 'it''s'.
	 */
	public String toInsertSql(String tablename) {
		StringBuilder sql = new StringBuilder();
		
		sql.append("INSERT INTO ").append(tablename).append("(");
		sql.append("id_kvp, ");
		sql.append("typ, ");
		sql.append("disp_name, ");
		sql.append("beschreibung, ");
		sql.append("ver, ");
		sql.append("xml_data");
		sql.append(") VALUES (");
		//Daten
		sql.append(kvpId).append(", ");
		sql.append(type).append(", ");
		sql.append(DatabaseUtils.sqlEscapeString(dispName)).append(",");
		sql.append(DatabaseUtils.sqlEscapeString(description)).append(",");
		sql.append(DatabaseUtils.sqlEscapeString(version)).append(",");
		sql.append(DatabaseUtils.sqlEscapeString(xmlData));
		sql.append(")");
		
		return sql.toString();
	}

	public void setKvpId(int kvpId) {
		this.kvpId = kvpId;
	}

	public int getKvpId() {
		return kvpId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public int getType() {
		return type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDispName() {
		return dispName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	public String getVersion() {
		return version;
	}

	public String getXmlData() {
		return xmlData;
	}

	
}
