/*
 * Represents one connection (verbindung element) with a title, an ordered list of TripSegment
 * legs, optional product parameters and the times of the earlier and later departure. parseXml
 * walks the children of the given node by tag name and builds the nested objects. toXml writes the
 * title, teilstrecken, product parameters and both times back in that fixed order, and each leg
 * uses its own toXml.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Connection extends XmlUtil {
	
	private String title;
	private Waypoint originStop;
	private Waypoint destStop;
	private Calendar earlierDeparture;
	private Calendar laterDeparture;
	private String typeLabel;
	private ProductRoute productParams;
	private java.util.Vector segments;
	
	
	public Connection() {
		title = "";
		originStop = new Waypoint();
		destStop = new Waypoint();
		earlierDeparture = null;
		laterDeparture = null;
		typeLabel = "";
		productParams = null;
		// Segments stay null until a teilstrecken element is parsed; toXml then writes an empty
		// teilstrecken element.
		segments = null;
	}
	
	/**
	 * Resets every field before parsing, so tags absent from the XML leave the defaults of the
	 * no-argument constructor.
	 */
	public Connection(Node nc) {
		this.title = "";
		this.originStop = new Waypoint();
		this.destStop = new Waypoint();
		this.earlierDeparture = null;
		this.laterDeparture = null;
		this.typeLabel = "";
		this.productParams = null;
		this.segments = null;
		
		this.parseXml(nc);
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * Builds the XML by string concatenation. Text goes through XmlUtil.element and the two times
	 * through DateUtil.formatIsoDateTime.
	 */
	public String toXml(boolean indent) {
		String xml = XmlUtil.openTag(this.getTypeName());
		xml += XmlUtil.element("titel", this.title);
		xml += "<teilstrecken>";
		
		TripSegment seg;
		
		if (this.segments != null) {
			for (Object obj : this.segments) {
				seg = (TripSegment)obj;
				xml += seg.toXml(false);
			}
		}
		xml += "</teilstrecken>";
		// If the parsed XML had no produktParameter, nothing is written here.
		if (this.productParams != null) {
			xml += this.productParams.getTextOrEmpty(false);
		}
		xml += "<datumZeitFruehereFahrt>" + DateUtil.formatIsoDateTime(this.earlierDeparture) + "</datumZeitFruehereFahrt>";
		xml += "<datumZeitSpaetereFahrt>" + DateUtil.formatIsoDateTime(this.laterDeparture) + "</datumZeitSpaetereFahrt>";
		
		xml += XmlUtil.closeTag(this.getTypeName());
		return xml;
	}

	public void parseXml(Node root) {
		NodeList list = root.getChildNodes();
		
		Node n;
		
		for (int i = 0; i < list.getLength(); i++) {
			n = list.item(i);
			// titel and both time elements must contain text: for an empty element getFirstChild()
			// is null, and the NullPointerException leaves parseXml.
			if (n.getNodeName().compareTo("titel") == 0) {
				this.title = n.getFirstChild().getNodeValue();
			} else if (n.getNodeName().compareTo("teilstrecken") == 0) {
				// A second teilstrecken element replaces the earlier vector rather than adding to
				// it.
				this.segments = new java.util.Vector();
				TripSegment tripSeg;
				
				// Every child element becomes a segment; text nodes between elements are skipped.
				for (int j = 0; j < n.getChildNodes().getLength(); j++) {
					if (n.getChildNodes().item(j).getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					tripSeg = new TripSegment(n.getChildNodes().item(j));
					this.segments.add(tripSeg);
				}
			} else if (n.getNodeName().compareTo("produktParameter") == 0) {
				this.productParams = new ProductRoute(n);
			} else if (n.getNodeName().compareTo("datumZeitFruehereFahrt") == 0) {
				this.earlierDeparture = DateUtil.parseXmlDate(n.getFirstChild().getNodeValue());
			} else if (n.getNodeName().compareTo("datumZeitSpaetereFahrt") == 0) {
				this.laterDeparture = DateUtil.parseXmlDate(n.getFirstChild().getNodeValue());
			}
		}
	}

	public Calendar getEarlierDeparture() {
		return earlierDeparture;
	}

	public Calendar getLaterDeparture() {
		return laterDeparture;
	}

	public ProductRoute getProductParams() {
		return productParams;
	}

	/**
	 * Holds TripSegment objects in document order, or null if no teilstrecken element was parsed.
	 */
	public java.util.Vector getSegments() {
		return segments;
	}

	public String getTypeName() {
		return "verbindung";
	}


}
