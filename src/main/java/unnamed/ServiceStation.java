/*
 * Holds one service station parsed from an XML element and picks the map marker for it from its
 * provider and free vehicle count. The location is transient and is written by hand during
 * serialization as a presence flag plus two coordinates. Only latitude and longitude survive a
 * round trip.
 */
package unnamed;

import android.location.Location;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.w3c.dom.Element;

public class ServiceStation implements Serializable {
	private int stationId;
	private transient Location location;
	private String operator;
	private String provider;
	private String description;
	private int freeVehicles;
	private boolean isStation;
	
	/**
	 * Each value comes from the first element with that tag anywhere below the given element. Any
	 * missing element or unparsable number lands in the catch, which logs and returns null, so
	 * callers must test for null.
	 */
	public static ServiceStation fromXml(Element xml) {
		ServiceStation svs = new ServiceStation();
		try {
			svs.stationId = Integer.parseInt(xml.getElementsByTagName("id").item(0).getTextContent());
			Element loc = (Element)xml.getElementsByTagName("loc").item(0);
			Element gps = (Element)loc.getElementsByTagName("gps").item(0);
			Location location = new Location("ServiceStation");
			double lat = Double.parseDouble(gps.getElementsByTagName("lat").item(0).getTextContent());
			double longt = Double.parseDouble(gps.getElementsByTagName("long").item(0).getTextContent());
			location.setLatitude(lat);
			location.setLongitude(longt);
			svs.location = location;
			svs.operator = xml.getElementsByTagName("operator").item(0).getTextContent();
			svs.provider = xml.getElementsByTagName("provider").item(0).getTextContent();
			svs.description = xml.getElementsByTagName("description").item(0).getTextContent();
			svs.freeVehicles = Integer.parseInt(xml.getElementsByTagName("numberOfFreeVehicles").item(0).getTextContent());
			// Only the exact text true sets the flag; True or an empty text give false.
			svs.isStation = xml.getElementsByTagName("isStation").item(0).getTextContent().compareTo("true") == 0 ? true : false;
		} catch (Exception e) {
			Log.e("ServiceStation", "ServiceStation konnte nicht erstellt werden.", e);
			svs = null;
		}
		return svs;
	}
	
	public Location getLocation() {
		return location;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// readObject must read the same sequence: a boolean, then latitude, then longitude.
		out.writeBoolean(location != null);
		if (location != null) {
			out.writeDouble(location.getLatitude());
			out.writeDouble(location.getLongitude());
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (in.readBoolean()) {
			location = new Location("ServiceStation");
			location.setLatitude(in.readDouble());
			location.setLongitude(in.readDouble());
		}
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getFreeVehicles() {
		return freeVehicles;
	}
	
	// Liefert welches Icon auf der Karte angezeigt werden soll.
	public int getMarkerIcon() {
		StationType type = StationType.forProvider(provider);
		if (type != null)
			return freeVehicles > 0 ? type.getMarkerRes() : StationType.NEXTBIKE_NO_BIKE.getMarkerRes();
		return R.drawable.ic_poi;
	}
}
