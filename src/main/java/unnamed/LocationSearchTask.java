/*
 * Searches in the background for service stations within a fixed radius around a given location.
 * loadServices builds an XML request from the location's coordinates and sends it through
 * XmlServiceClient. Each "service" element in the response is turned into a ServiceStation, and
 * entries for which fromXml returns null are skipped. The result is a possibly empty collection.
 */
package unnamed;

import android.location.Location;
import android.os.AsyncTask;

import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * BackgroundWorker (AsyncTask), zur Suche nach Geo-Objekten rund um einen Mitelpunkt.
 * 
 *
 */
public class LocationSearchTask extends AsyncTask {
	private final String serviceName="search.service.locations";
	private boolean secure = true;
	private ServiceRequest request = null;
	private Location location;

	
	public LocationSearchTask(Location location) {
		this.location = location;
	}
	
	//--------------------------------------------------------------------------

	private String buildRequestXml() {
		// The operator and the radius of 2000 are fixed. Latitude and longitude use Java's default
		// double formatting.
		String result = "";
		
		result += "<service>";
		result += "<operator>nextbike</operator>";
		result += "<loc>";
		result += "<gps>";
		result += "<lat>" + location.getLatitude() + "</lat>";
		result += "<long>" + location.getLongitude() + "</long>";
		result += "</gps>";
		result += "<distance>2000</distance>";
		result += "</loc>";
		result += "</service>";
		
		return result;
		
	}
	
	private boolean hasError(Element response) {
		// Always returns false, so loadServices parses every response.
		boolean result = false;
		
		// Fehlerauswertung findet nicht statt
		
		return result;
	}

	protected Collection<ServiceStation> loadServices(Void... params) {
		// The request is stored in the field and sent over a secure connection, since secure is
		// true.
		request = new ServiceRequest(serviceName, buildRequestXml(), "services", null, null, secure);
		
		Element response = XmlServiceClient.sendRequest(request);
		Collection<ServiceStation> list = new Vector<ServiceStation>();
		
		if (!hasError(response)) {
			NodeList services = response.getElementsByTagName("service");
			
			for (int i=0; i<services.getLength(); i++) {
				Element tmp = (Element)services.item(i);
				ServiceStation service = ServiceStation.fromXml(tmp);
				// Stations that cannot be parsed are dropped rather than added as null entries.
				if (service != null)
					list.add(service);
			}
		}

		return list;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return this.loadServices();
	}
}
