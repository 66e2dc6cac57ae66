/*
 * Models one leg (teilstrecke) of a connection: from and to waypoints with their actual and
 * optional target times, via stops, a transport and an info text, read from and written to XML.
 * parseXml walks the children by tag name. von and nach go through parseStop for the place and
 * parseTimes for datumZeit and datumZeitSoll, each via becomes a ScheduledPlace, and fahrzeug,
 * fussweg or unbekannt becomes the VehicleInfo. It then makes sure a transport exists and passes
 * it the leg duration in minutes, so both times must have been read by then.
 */
package unnamed;

import android.location.Location;
import android.location.LocationManager;

import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TripSegment {
	
	private Waypoint fromStop = new Waypoint();
	private Waypoint toStop = new Waypoint();
	private Calendar departure;
	private Calendar departureTarget;
	private Calendar arrival;
	private Calendar arrivalTarget;
	private String infoText = "";
	private VehicleInfo transport;
	
	private boolean hasTargetTimes;
	
	private java.util.Vector vias = new java.util.Vector();
	
	private boolean selected;
	
	public TripSegment(){
		this.fromStop = new Waypoint();
		this.toStop = new Waypoint();
		this.departure = null;
		this.departureTarget = null;
		this.arrival = null;
		this.arrivalTarget = null;
		this.infoText = "";
		this.transport = null;
	
		
		vias = new java.util.Vector();;
		
		hasTargetTimes = false;
		
		selected = false;
	}
	
	/**
	 * Field initializers still provide empty waypoints, vias and info text; the times come only
	 * from the XML.
	 */
	public TripSegment(Node root) {
		parseXml(root);
	}
	
	/**
	 * Baut die XML-Inhalte für einen Stop auf
	 * @param tagName Tag-Name in dem der Stop-XML-Code liegen soll ("von"/"nach")
	 */
	private String buildStopXml(String tagName, Waypoint stop, Calendar time, Calendar targetTime) {
		// typ 1, 2 and 4 select adresseText, poiText and haltestelleText for the name, and any
		// other typ leaves the tag name empty. For example, typ 4 under tag von writes datumZeit,
		// an optional datumZeitSoll and a haltestelleText holding the display name.
		String result = "<" + tagName + ">";
		String typeClass = "";
		
		result += XmlUtil.element("datumZeit", DateUtil.formatIsoDateTime(time));
		if (targetTime != null) {
			// Soll-Zeitpunkt anhängen
			result += XmlUtil.element("datumZeitSoll",
					DateUtil.formatIsoDateTime(targetTime));
		}
		
		switch(stop.getTyp()) {
			case 1:
				typeClass = "adresseText";
				break;
			case 2:
				typeClass = "poiText";
				break;
			case 4:
				typeClass = "haltestelleText";
				break;
		}	
			
		result += XmlUtil.element(typeClass, stop.getDisplayName());
		result += "</" + tagName + ">";
		
		return result;
	}
	
	private void parseTimes(Node root, boolean isDeparture) {
		
		NodeList childs = root.getChildNodes();
		int i = 0;
		Node n;
		
		while(i < childs.getLength()) {
			n = childs.item(i);
			
			if (n.getNodeName().compareTo("datumZeit") == 0) {
				parseTime(isDeparture, n);
			} else if (n.getNodeName().compareTo("datumZeitSoll") == 0) {
				parseTimeTarget(isDeparture, n);
				// A datumZeitSoll in either von or nach marks the whole leg as having target
				// times.
				this.hasTargetTimes = true;
			}
			
			i++;
		}
	}
	
	private void parseTime(boolean isDeparture, Node n) {
		Calendar date;
		// The element must have text: an empty one has no first child and throws
		// NullPointerException.
		date = DateUtil.parseXmlDate(n.getFirstChild().getNodeValue());
		
		if (isDeparture) {
			this.departure = date;
		} else {
			this.arrival = date;
		}
	}

	private void parseDeparture(Node root) {
		parseTimes(root, true);
	}

	private void parseTimeTarget(boolean isDeparture, Node n) {
		Calendar date;
		date = DateUtil.parseXmlDate(n.getFirstChild().getNodeValue());
		
		if (isDeparture) {
			this.departureTarget = date;
		} else {
			this.arrivalTarget = date;
		}
	}
	
	private void parseArrival(Node root) {
		parseTimes(root, false);
	}
	
	private ScheduledPlace parseVia(Node root) {
		Waypoint stop = parseStop(root);
		return new ScheduledPlace(stop);
	}
	
	private Waypoint parseStop(Node root) {
		Waypoint result = new Waypoint();
		
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			// Later name tags overwrite earlier ones, so the last of haltestelleText, adresseText
			// or poiText sets both the point and the type.
			if (root.getChildNodes().item(i).getNodeName().compareTo("haltestelleText") == 0) {
				result.setPoint(root.getChildNodes().item(i).getFirstChild().getNodeValue());
				result.setTyp(Waypoint.typeFromName("haltestelleText"));
			} else if (root.getChildNodes().item(i).getNodeName().compareTo("adresseText") == 0) {
				result.setPoint(root.getChildNodes().item(i).getFirstChild().getNodeValue());
				result.setTyp(Waypoint.typeFromName("adresseText"));
			} else if (root.getChildNodes().item(i).getNodeName().compareTo("poiText") == 0) {
				result.setPoint(root.getChildNodes().item(i).getFirstChild().getNodeValue());
				result.setTyp(Waypoint.typeFromName("poiText"));
			} else if (root.getChildNodes().item(i).getNodeName().compareTo("koordinaten") == 0) {
				// The provider name only labels the Location. x becomes longitude and y latitude,
				// and a coordinate that is missing stays 0.
				Location l = new Location(LocationManager.NETWORK_PROVIDER);
				NodeList coords = root.getChildNodes().item(i).getChildNodes();
				
				for (int j = 0; j < coords.getLength(); j++) {
					if (coords.item(j).getNodeName().compareTo("x") == 0) {
						l.setLongitude(Double.parseDouble(coords.item(j).getFirstChild().getNodeValue()));
					} else if (coords.item(j).getNodeName().compareTo("y") == 0) {
						l.setLatitude(Double.parseDouble(coords.item(j).getFirstChild().getNodeValue()));
					}
				}
				
				result.setLocation(l);
			} else if (root.getChildNodes().item(i).getNodeName().compareTo("platform") == 0) {
				result.setCustomData(root.getChildNodes().item(i).getFirstChild().getNodeValue());
			}
		}
		
		return result;
	}
	
	/**
	 * Berechnet die Dauer zwischen Abfahrt und Ankunft in Minuten
	 */
	private int durationMinutes() {
		// Gives whole minutes, truncated: 08:00:00 to 08:45:30 is 2,730,000 ms, which divides down
		// to 45. Both times must be set, otherwise a NullPointerException is thrown.
		return (int) ((this.arrival.getTimeInMillis() - this.departure.getTimeInMillis()) / (60 * 1000));
	}
	
	public Waypoint getFromStop() {
		return fromStop;
	}

	public String toXml(boolean indent) {
		String result;
		result = XmlUtil.openTag(getTypeName());
		
		result += this.buildStopXml("von", this.fromStop, this.departure, this.departureTarget);		
		result += this.buildStopXml("nach", this.toStop, this.arrival, this.arrivalTarget);
		
		if (this.transport == null) {
			// Serializing a leg that has no transport stores a default VehicleInfo in it.
			this.transport = new VehicleInfo();
		}
		
		result += this.transport.describe(false);
		
		if (this.infoText.length() > 0) {
			result += XmlUtil.element("infoText", this.infoText);
		}
		
		result += XmlUtil.closeTag(getTypeName());
		return result;
	}

	public void parseXml(Node root) {
		NodeList childs = root.getChildNodes();
		int i = 0;
		Node n;
		// vias are rebuilt on every parse, so parsing again does not append duplicates.
		this.vias = new java.util.Vector();
		
		while(i < childs.getLength()) {
			n = childs.item(i);
			
			if (n.getNodeName().equals("von")) {
				this.fromStop = parseStop(n);
				this.parseDeparture(n);
			} else if (n.getNodeName().equals("nach")) {
				this.toStop = parseStop(n);
				this.parseArrival(n);
			} else if (n.getNodeName().equals("via")) {
				this.vias.add(parseVia(n));
			} else if (n.getNodeName().compareTo("fahrzeug") == 0
					|| n.getNodeName().compareTo("fussweg") == 0
					|| n.getNodeName().compareTo("unbekannt") == 0) {
				this.transport = new VehicleInfo(n);
			} else if (n.getNodeName().compareTo("infoText") == 0) {
				// An empty infoText element has no first child and is read as empty text.
				this.infoText = n.getFirstChild() == null ? null : n.getFirstChild().getNodeValue();
				if (this.infoText == null)
					this.infoText = "";
				else
					this.infoText = this.infoText.trim();
			}
			
			i++;
		}
		
		if (this.transport == null) {
			// kein Transportmittel im XML angegeben
			this.transport = new VehicleInfo();
		}
		
		// Runs after the loop so that both von and nach times are known, whatever their order in
		// the XML.
		this.transport.setPosition(this.durationMinutes());
	}

	public Waypoint getToStop() {
		return toStop;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Calendar getDeparture() {
		return departure;
	}

	public Calendar getDepartureTarget() {
		// Without a target time, the departure object itself is stored and returned. After this
		// call toXml also writes it as datumZeitSoll, while hasTargetTimes stays false.
		if (departureTarget == null) {
			departureTarget = departure;
		}
		return departureTarget;
	}

	public Calendar getArrival() {
		return arrival;
	}

	public Calendar getArrivalTarget() {
		if (arrivalTarget == null) {
			// Arrival uses the same fallback, and the returned Calendar is the same object as
			// arrival.
			arrivalTarget = arrival;
		}
		
		return arrivalTarget;
	}

	public String getInfoText() {
		return infoText;
	}

	public VehicleInfo getTransport() {
		return transport;
	}

	public String getTypeName() {
		return "teilstrecke";
	}

	public Vector getVias() {
		return vias;
	}

	public boolean hasTargetTimes() {
		return hasTargetTimes;
	}

	public boolean isSelected() {
		return selected;
	}

	

}
