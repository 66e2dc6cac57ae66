/*
 * Fills a given Odv from a SAX stream of a parking-object XML response and notifies listeners when
 * the object's element closes. startElement appends each local name to a slash-separated path and
 * resets the text buffer, and characters accumulates text. endElement matches the full path to
 * pick which setter or attribute entry receives the text, then trims the last segment off the
 * path. Attribute names and values arrive as sibling elements, so the name is held in a field
 * until its value closes. After abort, every callback does nothing.
 */
package com.ixvatro.efa.http.parking;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParkObjectResponseHandler extends DefaultHandler {

	/**
	 * Cleared by abort; every parser callback checks it first, so an aborted parse stops changing
	 * the object or notifying listeners.
	 */
	private boolean active = true;
	/**
	 * Optional second listener, set only through setLiveListener; it receives the parsed object
	 * itself rather than this handler.
	 */
	private LiveUpdateListener liveListener = null;
	private final LiveUpdateListener listener;
	private String mapName = null;
	private Odv parkingObject;
	/**
	 * Slash-separated path of the currently open local names, e.g. "/efa/pos/po/n" while inside a
	 * name element.
	 */
	private String xPath = "";
	private String innerText;
	private Object currentElement;
	/**
	 * Name from the most recent attrs/attr/n element, used as the key when the matching v element
	 * closes.
	 */
	private String currentAttribute;

	public ParkObjectResponseHandler(Odv parkingObject, LiveUpdateListener listener) {
		super();
		this.parkingObject = parkingObject;
		this.listener = listener;
	}

	/**
	 * Cannot be undone; a parse already running keeps receiving callbacks but ignores them.
	 */
	public void abort() {
		active = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (active == true) {

			super.characters(ch, start, length);

			// push out the buffer contents as inner text for active xml element
			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {

		if (active == true) {
			Log.d("Xml Parsing", "Finished Xml parsing for COORD");
			super.endDocument();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		if (active == true) {
			super.endElement(namespaceURI, localName, qName);
			if (parkingObject != null) {
				if (xPath.equals("/efa/pos/po/n")) {
					parkingObject.setName(innerText);
				} else if (xPath.equals("/efa/pos/po/r/id")) {
					parkingObject.setID(innerText);
				} else if (xPath.equals("/efa/pos/po/r/stateless")) {
					parkingObject.setStatelessID(innerText);
				} else if (xPath.equals("/efa/pos/po/r/c")) {
					// Coordinates arrive as "lon,lat", so "8.40,49.01" gives lon 8.40 and lat
					// 49.01; fewer than two parts or non-numeric text throws out of this callback.
					String[] coordsSplitter = innerText.split(",");
          double lon = Double.parseDouble(coordsSplitter[0]);
          double lat = Double.parseDouble(coordsSplitter[1]);
					parkingObject.setCoords(lon, lat);
					parkingObject.setMapName(mapName);
				} else if (xPath.equals("/efa/pos/po/attrs/attr/n")) {
					currentAttribute = innerText;
				} else if (xPath.equals("/efa/pos/po/attrs/attr/v")) {
					// Repeated POI_HIERARCHY_KEY values are joined with "-.-", so values A then B
					// leave "A-.-B"; any other repeated attribute name keeps only its last value.
					if (currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY") && parkingObject.getAttributes() != null && parkingObject.getAttributes().containsKey(currentAttribute)) {
						String poihierarchykey = parkingObject.getAttributes().get(currentAttribute);
						poihierarchykey += "-.-" + innerText;
						parkingObject.getAttributes().put(currentAttribute, poihierarchykey);
					} else
						parkingObject.getAttributes().put(currentAttribute, innerText);
				} else if (xPath.equals("/efa/pos/po/realtime/free")) {

					// Realtime free and occupied counts are stored as raw text under fixed keys,
					// alongside the parsed attributes.
					parkingObject.getAttributes().put("PARKING_RT_FREE",innerText);
				} else if (xPath.equals("/efa/pos/po/realtime/occ")) {

					parkingObject.getAttributes().put("PARKING_RT_OCC",innerText);
				} else if (xPath.equals("/efa/pos/po/realtime/oct")) {
					// Note that the trend might be an empty element!
					if (innerText != "")
						parkingObject.getAttributes().put("PARKING_RT_OCC_TREND", innerText);
				} else if (xPath.equals("/efa/pos/po")) {
					// POI parsing complete, therefore notify any listeners
					if (listener != null)
						listener.onContentUpdate(null, this);
					
					// The first listener receives this handler and the live listener receives the
					// filled object; both fire for each closed po element.
					if (getLiveListener() != null)
						liveListener.onContentUpdate(null, parkingObject);
				}
				// Drops the last segment so the path matches the parent again: "/efa/pos/po/n"
				// becomes "/efa/pos/po".
				StringBuilder buf = new StringBuilder(xPath);
				buf.delete(xPath.lastIndexOf("/"), xPath.length());
				xPath = buf.toString();
			}
		}
	}

	protected LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return active;
	}
	
	protected void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}
	
	@Override
	public void startDocument() throws SAXException {

		if (active == true) {
			super.startDocument();
			Log.d("Xml Parsing", "Starting Xml parsing for COORD");
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		if (active == true) {
			super.startElement(namespaceURI, localName, qName, atts);

			// reset inner text
			innerText = "";

			// update search path
			xPath += "/" + localName;

			// update current element
			currentElement = localName;
		}
	}
}
