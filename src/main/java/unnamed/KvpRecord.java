/*
 * Read-only copy of one database row describing a kvp: its id, name, version, XML data,
 * registration URL and lists text.
 */
package unnamed;

import android.database.Cursor;

public class KvpRecord {
    private int idKvp = 0;
    private String name = "";
    private String version = "";
    private String xmlData = "";
    private String regUrl = "";
    private String lists = "";

    /**
     * The no-argument constructor is private, so instances come only from a cursor.
     */
    @SuppressWarnings("unused")
    private KvpRecord() {
    }

    public KvpRecord(Cursor cursor) {
        idKvp = cursor.getInt(cursor.getColumnIndex("id_kvp"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        version = cursor.getString(cursor.getColumnIndex("ver"));
        xmlData = cursor.getString(cursor.getColumnIndex("xml_data"));
        regUrl = cursor.getString(cursor.getColumnIndex("reg_url"));

        try {
            // This column is read in its own guard, so any exception while reading it leaves lists
            // empty instead of failing the whole record.
            lists = cursor.getString(cursor.getColumnIndex("lists"));
        } catch (Exception e) {
            lists = "";
        }
    }

    public int getIdKvp() {
        return idKvp;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getRegUrl() {
        return regUrl;
    }

    public String getXmlData() {
        return xmlData;
    }

    public String getLists() {
        // A SQL NULL read from the cursor becomes an empty string here, so this getter never
        // returns null.
        if (lists == null)
            lists = "";
        return lists;
    }
}
