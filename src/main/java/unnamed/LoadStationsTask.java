/*
 * Station-loading task for the map fragment. The superclass receives the location, and on
 * completion this subclass replaces the station markers on the owner's map and redraws it.
 */
package unnamed;

import android.location.Location;

import java.util.Collection;
import java.util.Iterator;

final class LoadStationsTask extends LocationSearchTask {

	final NextBikeMapFragment owner;

	public LoadStationsTask(final NextBikeMapFragment owner, final Location location) {
		super(location);
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(final Object result) {
		showStations((Collection) result);
	}

	/**
	 * An empty result leaves the existing markers in place. A non-empty result first removes every
	 * tracked station overlay, then adds one marker per station.
	 */
	protected void showStations(final Collection stations) {
		super.onPostExecute(stations); 

		// the fragment may already be detached
		if (owner.getActivity() == null) {
			return;
		}

		final Iterator it = stations.iterator();
		if (!stations.isEmpty()) {
			owner.mapView.getOverlays().removeAll(owner.stationOverlays);
			owner.stationOverlays.clear();
		}
		while (it.hasNext()) {
			final ServiceStation station = (ServiceStation) it.next();
			owner.addStationMarker(station);
		}
		owner.mapView.invalidate();
	}
}
