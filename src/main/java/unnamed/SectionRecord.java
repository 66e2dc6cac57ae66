/*
 * Holds one row of the abschnitte table and builds INSERT, SELECT, DELETE and UPDATE statements
 * for it. The last three select rows by equality on the escaped xml text, not by id, so every row
 * with the same xml is affected.
 */
package unnamed;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class SectionRecord {
	private int id;
	private int kvpId;
	private String title;
	private String xml;
	private int current;
	private int validFrom;
	
	public SectionRecord(int kvpId, String title, String description, String xml, int current, int validFrom) {
		super();
		// Records built in memory get id -1, and toInsertSql does not write id.
		this.id = -1;
		this.kvpId = kvpId;
		this.title = title;
		this.xml = xml;
		this.current = current;
		this.validFrom = validFrom;
	}
	
	/**
	 * Columns are looked up by name, so their order in the query does not matter.
	 */
	public SectionRecord(Cursor c){
		super();
		this.id = c.getInt(c.getColumnIndex("id"));
		this.title = c.getString(c.getColumnIndex("title"));
		this.xml = c.getString(c.getColumnIndex("xml"));
		this.current = c.getInt(c.getColumnIndex("aktuell"));
		this.validFrom = c.getInt(c.getColumnIndex("von"));
		this.kvpId = c.getInt(c.getColumnIndex("id_kvp"));
	}
	
	public String getTitle() {
		return title;
	}
	public void setKvpId(int kvpId) {
		this.kvpId = kvpId;
	}
	public void setXml(String xml) {
		this.xml = xml;
	}
	public String getXml() {
		return xml;
	}
	
	public int getCurrent() {
		return current;
	}
	public int getValidFrom() {
		return validFrom;
	}

	
	
	/**
	 * Integers are written unquoted, while title and xml are quoted and escaped by
	 * DatabaseUtils.sqlEscapeString. The column and value order must match.
	 */
	public String toInsertSql() {
		StringBuilder sql = new StringBuilder();
		
		sql.append("INSERT INTO abschnitte(");
		sql.append("id_kvp, ");
		sql.append("title, ");
		sql.append("xml, ");
		sql.append("aktuell, ");
		sql.append("von");
		sql.append(") VALUES (");
		//Daten
		sql.append(kvpId).append(", ");
		sql.append(DatabaseUtils.sqlEscapeString(getTitle())).append(", ");
		sql.append(DatabaseUtils.sqlEscapeString(getXml())).append(", ");
		sql.append(current).append(", ");
		sql.append(validFrom);
		sql.append(")");
		
		return sql.toString();
	}

	public String toSelectSql() {
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT * FROM abschnitte");
		sql.append(" WHERE xml = ");
		sql.append(DatabaseUtils.sqlEscapeString(getXml()));
		
		return sql.toString();
	}
	
	public String toDeleteSql() {
		StringBuilder sql = new StringBuilder();
		
		sql.append("DELETE FROM abschnitte");
		sql.append(" WHERE xml = ");
		sql.append(DatabaseUtils.sqlEscapeString(getXml()));
		
		return sql.toString();
	}
	
	/**
	 * Only aktuell changes; title and von keep their stored values.
	 */
	public String toUpdateSql() {
		StringBuilder sql = new StringBuilder();
		
		sql.append("UPDATE abschnitte");
		sql.append(" SET aktuell = ");
		sql.append(getCurrent());
		sql.append(" WHERE xml = ");
		sql.append(DatabaseUtils.sqlEscapeString(getXml()));
		
		return sql.toString();
	}

	
	
}
