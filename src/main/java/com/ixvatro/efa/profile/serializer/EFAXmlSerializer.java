/*
 * Maps each profile type onto an XmlElement, with one attribute per field, and reads the
 * attributes back into an object the caller supplies, so fromXml overwrites and never creates.
 * Null values are never written, and the readers turn a missing or unparsable attribute into null
 * or a numeric default, mostly -1. Connections and trip legs nest their places as child elements
 * built by toXml(Odv, tag). A connection's via puts its mode and dwell time on the same element as
 * its place.
 */
package com.ixvatro.efa.profile.serializer;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;

/**
 * Writes the profile's places, connections and lines as XML elements (one element per profile
 * file) and reads them back. Every value is an attribute; places are child elements.
 */
public class EFAXmlSerializer {
	/**
	 * Written in a single-byte encoding, the serializer escapes every other character, so the
	 * files are plain ASCII and read back whatever XML encoding the active system uses. This also
	 * keeps the profile usable before the configuration is loaded.
	 */
	private static final String ENCODING = "ISO-8859-1";

	public XmlElement toXml(Odv odv, String tag) {
		XmlElement e = new XmlElement(tag, ENCODING);
		set(e, "type", odv.getType());
		set(e, "id", odv.getID());
		set(e, "name", odv.getName());
		set(e, "place", odv.getPlaceName());
		set(e, "stateless", odv.getStatelessID());
		set(e, "x", String.valueOf(odv.getCoordX()));
		set(e, "y", String.valueOf(odv.getCoordY()));
		set(e, "map", odv.getMapName());
		set(e, "omc", String.valueOf(odv.getOmc()));
		set(e, "placeID", String.valueOf(odv.getPlaceID()));
		set(e, "poolIndex", String.valueOf(odv.getPoolIndex()));
		set(e, "majorMot", String.valueOf(odv.getMajorMot()));
		set(e, "platform", odv.getPlatform());
		set(e, "platformString", odv.getPlatformString());
		set(e, "divaPlatform", odv.getDivaPlatform());
		set(e, "area", odv.getArea());
		set(e, "description", odv.getDescription());
		set(e, "additionalName", odv.getAdditionalName());
		// Times equal to -1 are left out. fromXml reads a missing time back as -1, so the round
		// trip keeps the value.
		if (odv.getPlannedTime() != -1)
			set(e, "plannedTime", String.valueOf(odv.getPlannedTime()));
		if (odv.getRealTime() != -1)
			set(e, "realTime", String.valueOf(odv.getRealTime()));
		// Only favourites carry a label, and set skips a null label, so no attribute is written
		// when none was given.
		if (odv instanceof FavoriteOdv)
			set(e, "label", ((FavoriteOdv) odv).getLabel());
		return e;
	}

	public void fromXml(XmlElement e, Odv odv) {
		if (e == null)
			return;
		// The type and map name are overwritten only when present, so an ODV that was already set
		// up keeps its own values. Every other field is replaced, with null or -1 when absent.
		String type = get(e, "type");
		if (type != null)
			odv.setType(type);
		odv.setID(get(e, "id"));
		odv.setName(get(e, "name"));
		odv.setPlaceName(get(e, "place"));
		odv.setStatelessID(get(e, "stateless"));
		odv.setCoordX(getDouble(e, "x", -1));
		odv.setCoordY(getDouble(e, "y", -1));
		if (get(e, "map") != null)
			odv.setMapName(get(e, "map"));
		odv.setOmc(getInt(e, "omc", -1));
		odv.setPlaceID(getInt(e, "placeID", -1));
		odv.setPoolIndex(getInt(e, "poolIndex", -1));
		odv.setMajorMot(getInt(e, "majorMot", -1));
		odv.setPlatform(get(e, "platform"));
		odv.setPlatformString(get(e, "platformString"));
		odv.setDivaPlatform(get(e, "divaPlatform"));
		odv.setArea(get(e, "area"));
		odv.setDescription(get(e, "description"));
		odv.setAdditionalName(get(e, "additionalName"));
		odv.setPlannedTime(getLong(e, "plannedTime", -1));
		odv.setRealTime(getLong(e, "realTime", -1));
		if (odv instanceof FavoriteOdv)
			((FavoriteOdv) odv).setLabel(get(e, "label"));
	}

	public XmlElement toXml(Connection conn) {
		XmlElement e = new XmlElement("connection", ENCODING);
		// The label is an attribute of the connection element itself. Origin, destination and vias
		// become child elements, in that order.
		if (conn instanceof FavoriteConnection)
			set(e, "label", ((FavoriteConnection) conn).getLabel());
		if (conn.getOrigin() != null)
			e.addChild(toXml(conn.getOrigin(), "origin"));
		if (conn.getDestination() != null)
			e.addChild(toXml(conn.getDestination(), "destination"));
		for (ViaPoint via : conn.getVias()) {
			// A via without a place is dropped, so the connection read back can have fewer vias
			// than the one written.
			if (via.getPoint() == null)
				continue;
			// Mode and dwell time are added to the place element, next to its place attributes.
			// fromXml(Odv) ignores them, and fromXml(Connection) reads them with defaults -1 and
			// 0.
			XmlElement v = toXml(via.getPoint(), "via");
			set(v, "viaMot", String.valueOf(via.getMot()));
			set(v, "dwellTime", String.valueOf(via.getInterchangeDuration()));
			e.addChild(v);
		}
		return e;
	}

	public void fromXml(XmlElement e, Connection conn) {
		if (e == null)
			return;
		// Clearing first makes reading into an existing connection replace its vias rather than
		// append to them.
		conn.getVias().clear();
		for (XmlElement child : e.getChildren()) {
			// Each child is read into a plain Odv before its name is checked. Places therefore
			// come back without a favourite label, and children with other names are parsed and
			// then dropped.
			Odv odv = new Odv();
			fromXml(child, odv);
			if ("origin".equals(child.getName())) {
				conn.setOrigin(odv);
			} else if ("destination".equals(child.getName())) {
				conn.setDestination(odv);
			} else if ("via".equals(child.getName())) {
				conn.getVias().add(new ViaPoint(odv, getInt(child, "viaMot", -1), getInt(child, "dwellTime", 0)));
			}
		}
		// For a favourite, a missing label attribute reaches setLabel as null and is stored as
		// empty.
		if (conn instanceof FavoriteConnection)
			((FavoriteConnection) conn).setLabel(get(e, "label"));
	}

	public XmlElement toXml(Line line) {
		XmlElement e = new XmlElement("line", ENCODING);
		set(e, "motType", String.valueOf(line.getMotType()));
		set(e, "branch", line.getBranch());
		set(e, "description", line.getDescription());
		set(e, "destination", line.getDestination());
		set(e, "direction", line.getDirection());
		set(e, "extension", line.getExtension());
		set(e, "id", line.getId());
		set(e, "lineVersion", line.getLineVersion());
		set(e, "name", line.getName());
		set(e, "net", line.getNet());
		set(e, "number", line.getNumber());
		set(e, "project", line.getProject());
		set(e, "tag", line.getTag());
		return e;
	}

	public void fromXml(XmlElement e, Line line) {
		if (e == null)
			return;
		// A missing or unparsable mode gives Line.UNDEFINED_MOT. The tag is never null after
		// reading, because a missing tag becomes the empty string; the other fields may be null.
		line.setMotType(getInt(e, "motType", Line.UNDEFINED_MOT));
		line.setBranch(get(e, "branch"));
		line.setDescription(get(e, "description"));
		line.setDestination(get(e, "destination"));
		line.setDirection(get(e, "direction"));
		line.setExtension(get(e, "extension"));
		line.setId(get(e, "id"));
		line.setLineVersion(get(e, "lineVersion"));
		line.setName(get(e, "name"));
		line.setNet(get(e, "net"));
		line.setNumber(get(e, "number"));
		line.setProject(get(e, "project"));
		line.setTag(get(e, "tag") == null ? "" : get(e, "tag"));
	}

	/**
	 * The trip as a list of legs, each with its line, times, end points and route polyline.
	 */
	public XmlElement toXml(Trip trip) {
		XmlElement e = new XmlElement("trip", ENCODING);
		set(e, "label", trip.getLabel());
		set(e, "duration", String.valueOf(trip.getDurationMin()));
		set(e, "plannedDeparture", String.valueOf(trip.getPlannedDepartureStamp()));
		set(e, "plannedArrival", String.valueOf(trip.getPlannedArrivalStamp()));
		set(e, "realtimeDeparture", String.valueOf(trip.getRealtimeDepartureStamp()));
		set(e, "realtimeArrival", String.valueOf(trip.getRealtimeArrivalStamp()));
		// One leg element is written per partial trip, in order. The leg's line, origin and
		// destination are nested children and are left out when null.
		for (PartialTrip pt : trip.getPartialTrips()) {
			XmlElement leg = new XmlElement("leg", ENCODING);
			set(leg, "mot", String.valueOf(pt.getMot()));
			set(leg, "lineName", pt.getLineName());
			set(leg, "towards", pt.getTowardsText());
			set(leg, "departure", String.valueOf(pt.getDepartureStamp()));
			set(leg, "arrival", String.valueOf(pt.getArrivalStamp()));
			if (pt.getLine() != null)
				leg.addChild(toXml(pt.getLine()));
			if (pt.getOrigin() != null)
				leg.addChild(toXml(pt.getOrigin(), "origin"));
			if (pt.getDestination() != null)
				leg.addChild(toXml(pt.getDestination(), "destination"));
			// The polyline goes into the text content of the path element, not into an attribute.
			if (pt.getCoordString() != null) {
				XmlElement path = new XmlElement("path", ENCODING);
				path.setContent(pt.getCoordString());
				leg.addChild(path);
			}
			e.addChild(leg);
		}
		return e;
	}

	/**
	 * Skipping null values is what lets the readers tell a missing field from an empty one.
	 */
	private static void set(XmlElement e, String name, String value) {
		if (value != null)
			e.setAttribute(name, value);
	}

	private static String get(XmlElement e, String name) {
		return e.getAttributes().get(name);
	}

	/**
	 * Integer.parseInt and Long.parseLong throw NumberFormatException for a null string as well as
	 * a malformed one, so one catch covers both cases. For example, an element without an omc
	 * attribute yields -1.
	 */
	private static int getInt(XmlElement e, String name, int defaultValue) {
		try {
			return Integer.parseInt(get(e, name));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	private static long getLong(XmlElement e, String name, long defaultValue) {
		try {
			return Long.parseLong(get(e, name));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Double.parseDouble throws NullPointerException rather than NumberFormatException for null,
	 * so a missing coordinate needs this separate catch to reach the default.
	 */
	private static double getDouble(XmlElement e, String name, double defaultValue) {
		try {
			return Double.parseDouble(get(e, name));
		} catch (NullPointerException ex) {
			return defaultValue;
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
}
