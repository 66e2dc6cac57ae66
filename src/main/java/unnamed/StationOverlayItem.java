/*
 * Map overlay item that also keeps the ServiceStation it was built for, next to its title, snippet
 * and point.
 */
package unnamed;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class StationOverlayItem extends OverlayItem {
	private ServiceStation station;
	
	public StationOverlayItem(String aTitle, String aSnippet,
			GeoPoint aGeoPoint, ServiceStation svs) {
		super(aTitle, aSnippet, aGeoPoint);
		this.station = svs;
	}
}
