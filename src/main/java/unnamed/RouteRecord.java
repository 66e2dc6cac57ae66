/*
 * Holds a stored route row (kvp id, type, XML) and can extract the start and destination waypoints
 * and the arrival flag from its XML.
 */
package unnamed;

import android.database.Cursor;

import org.w3c.dom.Node;

public class RouteRecord {
	private int id;
	private int kvpId;
	private int type;
	private String xmlData;
	
	/**
	 * Stays true until parseStops finds an ankunft element.
	 */
	private boolean ankunft = true;
	
	public RouteRecord(int kvpId, int type, String xmlData) {
		super();
		this.id = 0;
		this.kvpId = kvpId;
		this.type = type;
		this.xmlData = xmlData;
	}
	
	public RouteRecord(Cursor c) {
		super();
		this.id = c.getInt(c.getColumnIndex("id"));
		this.kvpId = c.getInt(c.getColumnIndex("id_kvp"));
		this.type = c.getInt(c.getColumnIndex("typ"));
		this.xmlData = c.getString(c.getColumnIndex("xml_data"));
	}
	
	public int getType() {
		return type;
	}
	public int getKvpId() {
		return kvpId;
	}
	public String getXmlData() {
		return xmlData;
	}
	
	/**
	 * Entnimmt dem gespeicherten XML-Code die Start-/Ziel-Haltestellen
	 * 
	 * @return ein Array, das bei Erfolg immer 2 Stellen hat, bei Misserfolg null
	 */
	public Waypoint[] parseStops() {
		Waypoint[] result = null;
		Node n = XmlUtil.parseRoot(this.xmlData);
		
		// When the XML parses, the result always has two Waypoints, left blank if start or ziel is
		// missing. A null root gives null.
		if (n != null) {
			result = new Waypoint[] { new Waypoint(), new Waypoint() };
			
			for (int i = 0; i < n.getChildNodes().getLength(); i++) {
				Node ch = n.getChildNodes().item(i);
				if (ch.getNodeName().compareTo("start") == 0) {
					result[0].parseXml(ch);
				} else if (ch.getNodeName().compareTo("ziel") == 0) {
					result[1].parseXml(ch);
				} else if (ch.getNodeName().compareTo("ankunft") == 0) {
					// parseBoolean gives true only for 'true' in any letter case; any other text
					// gives false.
					ankunft = Boolean.parseBoolean(ch.getTextContent());
				}
			}
		}
		
		return result;
	}

	public boolean isArrival() {
		return ankunft;
	}
}
