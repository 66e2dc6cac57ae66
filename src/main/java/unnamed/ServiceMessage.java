/*
 * Builds a service message in the fields of DepartureInfo, either from a database cursor row or
 * from an XML node's attributes and text. The inherited fields are reused: track holds the key,
 * name the message, destination the HTML content and operator the URL.
 */
package unnamed;

import android.database.Cursor;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ServiceMessage extends DepartureInfo {

	/**
	 * Every named column must be present in the cursor's current row.
	 */
	public ServiceMessage (Cursor c) {
		this.track = c.getInt(c.getColumnIndex("kvp"));
		this.name = c.getString(c.getColumnIndex("msg"));
		this.timeMillis = c.getLong(c.getColumnIndex("dt"));
		this.destination = c.getString(c.getColumnIndex("html_content"));
		this.operator = c.getString(c.getColumnIndex("url"));
		
	}
	
	public ServiceMessage (Node n) {
		parseNode(n);
	}
	
	/**
	 * Each field is read in its own try block, so a missing attribute or a value that cannot be
	 * parsed leaves only that field unset while the rest still load.
	 */
	public void parseNode(final Node n) {

		final NamedNodeMap m = n.getAttributes();
		
		try {
			this.track = Integer.parseInt(m.getNamedItem("kvp").getNodeValue());
		} catch(Exception e) {}
		
		try {
			this.timeMillis = DateUtil.parseXmlDate(m.getNamedItem("timeStamp").getNodeValue()).getTimeInMillis();
		} catch(Exception e) {}
		
		try {
			this.name = n.getFirstChild().getNodeValue();
		} catch(Exception e) {}
		
		try {
			this.destination = m.getNamedItem("html").getNodeValue();
		} catch(Exception e) {}
		
		try {
			this.operator = m.getNamedItem("url").getNodeValue();
		} catch(Exception e) {}
	}
}
