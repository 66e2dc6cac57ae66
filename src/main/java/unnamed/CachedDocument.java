/*
 * Represents one cached document file that belongs to a kvp. It can be built from explicit values,
 * from an XML element's attributes or from a database row. fileName derives the on-disk name, and
 * both exists and deleteFile use it, so a file is found under the app's private files directory by
 * kvp, name and type alone. Database rows are written through save and removed through deleteFile,
 * both via the shared database instance.
 */
package unnamed;

import android.database.Cursor;

import java.io.File;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CachedDocument {

    /**
     * Stays 0 unless the object was read from a cursor.
     */
    private int id = 0;
    private Date date = new Date();
    private String name = "";
    private String type = "";
    private int kvp = 0;

    public CachedDocument(int kvp, String name, String type) {
        this.name = name;
        this.type = type;
        this.date = new Date();
        this.kvp = kvp;
    }

    public CachedDocument(int kvp, Node documentNode) {
        this.kvp = kvp;
        parseNode(documentNode);
    }

    public CachedDocument(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        kvp = cursor.getInt(cursor.getColumnIndex("kvp"));
        name = cursor.getString(cursor.getColumnIndex("docname"));
        type = cursor.getString(cursor.getColumnIndex("doctype"));
        // The stored text is parsed as an XML date, and the resulting Calendar is converted to a
        // Date.
        date = DateUtil.parseXmlDate(cursor.getString(cursor.getColumnIndex("docdate"))).getTime();
    }


    public String fileName() {
        // Spaces in the name become underscores. For kvp 42, name "Net Plan" and type "pdf", the
        // result is the kvp padded to width 5, followed by "_Net_Plan.pdf".
        return GlobalUtils.padNumber(kvp, 5) + "_" + name.replaceAll(" ", "_") + "." + type;
    }

    public void parseNode(Node documentNode) {

        NamedNodeMap attributes = documentNode.getAttributes();
        // A missing name or type attribute falls back to an empty string.
        name = attributes.getNamedItem("name") == null ? "" : attributes.getNamedItem("name").getNodeValue();
        type = attributes.getNamedItem("type") == null ? "" : attributes.getNamedItem("type").getNodeValue();
        date = DateUtil.parseXmlDate(attributes.getNamedItem("date").getNodeValue()).getTime();

    }

    public void deleteFile(boolean withDatabase) {
        if (withDatabase) {
            // Runs before the file is removed; passing false leaves the database row in place.
            HandyTicketDatabase.getInstance(FragmentRouter.getContext()).deletePlan(this);
        }
        FragmentRouter.getContext().deleteFile(fileName());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public boolean exists() {
        File filesDir = FragmentRouter.getContext().getFilesDir();
        // This is the same directory that Context.deleteFile works in, so exists returns false
        // after deleteFile.
        File temp = new File(filesDir.getAbsolutePath() + "/" + fileName());
        return temp.exists();
    }

    public void save() {
        HandyTicketDatabase.getInstance(FragmentRouter.getContext()).insertPlan(this, true);
    }

    public int getKvp() {
        return kvp;
    }
}
