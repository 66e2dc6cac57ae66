/*
 * Map screen that follows the device location and shows markers for nearby service stations.
 * onResume starts network and GPS location updates and schedules PeriodicRefreshTask on the shared
 * handler; onPause removes both. Each location fix redraws the position marker and recenters the
 * map. The first fix also starts a LoadStationsTask, and the refresh task repeats that load every
 * minute. Station overlays are tracked in stationOverlays so that position updates and station
 * reloads can each replace their own overlays without disturbing the other kind.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Shows current position with icon and nearby nextBike stations.
 */
public class NextBikeMapFragment extends BaseFragment implements LocationListener, ItemizedIconOverlay.OnItemGestureListener {
	/**
	 * Also used by PeriodicRefreshTask as its log tag.
	 */
	static final String TAG = "NextBikeMap";
	
	private ResourceProxy resourceProxy = null;
	private ProgressBar progressBar;
	/**
	 * Passed as the minTime argument, in milliseconds, to requestLocationUpdates.
	 */
	private int gpsMinTimeMs = 20;   // minimum time between GPS updates
	private int networkMinTimeMs = 20;   // minimum time between Network updates

	MapView mapView;
	/**
	 * Holds every station overlay currently on the map. setCurrentPosition reads it to keep these
	 * overlays, and LoadStationsTask uses it to remove them before a reload.
	 */
	Collection /*<Overlay>*/ stationOverlays = new ArrayList();
	/**
	 * Stays null until the first fix. onLocationChanged uses that to start the first station load,
	 * and PeriodicRefreshTask skips reloading while it is null.
	 */
	Location lastLocation = null;
	Runnable refreshTask = new PeriodicRefreshTask(this);
	// used to schedule the refreshTask with a constant rate
	protected Handler handler;	

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.screen_nextbike_map, container,
				false);
		progressBar = (ProgressBar) view.findViewById(R.id.circleProgress);
		mapView = (MapView) view.findViewById(R.id.mapview);
		mapView.setMultiTouchControls(true);

		// Every ItemizedIconOverlay built later receives this proxy, so it must exist before the
		// first location or station arrives.
		resourceProxy = new ResourceProxyImpl(inflater.getContext()
				.getApplicationContext());

		final String[] tileUrls = { "http://tile.geofabrik.de/YOUR_GEOFABRIK_KEY/" };
		// The tile source allows zoom levels 13 to 18 with 256-pixel PNG tiles. The zoom of 15 set
		// on each fix lies within that range.
		final XYTileSource tileSource = new XYTileSource("Mapnik",
				ResourceProxy.string.mapnik, 13, 18, 256, ".png",
				tileUrls);
		mapView.setTileSource(tileSource);
		return view;
	}
	
	
	/** 
	 * Moves the map to the new location; the stations are loaded
	 * as soon as the first location is known.
	 **/
	@Override
	public void onLocationChanged(final Location location) {
		// Read before lastLocation is overwritten, so it is true only for the first fix this
		// fragment instance receives.
		final boolean isInitialCall = (lastLocation == null);
		
		this.lastLocation = location;

		setCurrentPosition(
				new GeoPoint(location.getLatitude(), location.getLongitude()),
				null, 15);
		
		hideProgressCircle();
		
		// initial call
		if (isInitialCall) {
			// Later reloads come from refreshTask, which starts its own LoadStationsTask every 60
			// seconds once lastLocation is set.
			new LoadStationsTask(this, lastLocation).execute();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		final LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		// The handler may not exist yet, and removeCallbacks also stops the chain that
		// PeriodicRefreshTask keeps re-posting.
		if (handler == null) {
			handler = new Handler();
		}
		handler.removeCallbacks(refreshTask);	
	}

	@Override
	public void onProviderDisabled(final String arg0) {
	}

	@Override
	public void onProviderEnabled(final String arg0) {
	}

	@Override
	public void onResume() {
		super.onResume();
		showProgressCircle();
		startLocationUpdates();
		if (handler == null) {
			handler = new Handler();
		}
		// The first refresh runs after 100 ms; PeriodicRefreshTask then re-posts itself every 60
		// 000 ms.
		handler.postDelayed(refreshTask, 100);
	}
	
	@Override
	public void onStatusChanged(final String provider, final int status,
			final Bundle extras) {
	}

	/**
	 * A tap on a marker shows its title and snippet, for a station its free vehicles.
	 */
	@Override
	public boolean onItemSingleTapUp(final int index, final Object item) {
		final OverlayItem overlayItem = (OverlayItem) item;
		// Title and snippet are joined by a newline. For a station this gives its description
		// above a line such as "3 freie Fahrzeuge.".
		Toast.makeText(getActivity(), overlayItem.getTitle() + "\n" + overlayItem.getSnippet(), Toast.LENGTH_LONG).show();
		return true;
	}

	@Override
	public boolean onItemLongPress(final int index, final Object item) {
		// Returning false leaves long presses unhandled.
		return false;
	}

	// --------- Helper functions ---------

	void addStationMarker(final ServiceStation station) {
		// Each station gets its own single-item overlay, registered both on the map and in
		// stationOverlays so that LoadStationsTask can later remove exactly these overlays.
		final String title = station.getDescription();
		final String snippet = station.getFreeVehicles() + " freie Fahrzeuge.";
		final GeoPoint gpt = new GeoPoint(station.getLocation());
		final OverlayItem.HotspotPlace hotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER;
		final int iconId = station.getMarkerIcon();
		final Drawable icon = getResources().getDrawable(iconId);
       
		final OverlayItem stationItem = new StationOverlayItem(title, snippet, gpt, station);
		stationItem.setMarker(icon);
		stationItem.setMarkerHotspot(hotspot);
		
		final List<OverlayItem> l = new ArrayList<OverlayItem>();
		l.add(stationItem);
		final ItemizedIconOverlay<OverlayItem> overlay = new ItemizedIconOverlay<OverlayItem>(l, icon, this,
				resourceProxy);
		stationOverlays.add(overlay);
		mapView.getOverlays().add(overlay);
		mapView.invalidate();        
	}
	
	/**
	 * Shows a marker at the given position and centers the map on it.
	 */
	private void setCurrentPosition(final GeoPoint aPosition, String aIconName, final int anInitialZoom) {
		// Every call resets the zoom to anInitialZoom, so any zoom the user set is lost on each
		// location update.
		Log.i(TAG, "setCurrentPosition() :: lat=" + aPosition.getLatitude()
				+ ", lon=" + aPosition.getLongitude());

		// Replacing the previous position overlay below keeps the station markers on the map.
		mapView.getController().setZoom(anInitialZoom);

		final OverlayItem newMyLocationItem = new OverlayItem("Here",
				"Current Position", aPosition);

		// A null icon name falls back to the drawable named ic_poi, which is looked up by name in
		// the app's package.
		if (aIconName == null)
			aIconName = "ic_poi";
		final int iconId = getResources().getIdentifier(aIconName, "drawable",
				new String(getActivity().getPackageName()));
		final Drawable icon = getResources().getDrawable(iconId);
		newMyLocationItem.setMarker(icon);

		final List<OverlayItem> items = new ArrayList<OverlayItem>();
		items.add(newMyLocationItem);

		final ItemizedIconOverlay<OverlayItem> currentLocationOverlay = new ItemizedIconOverlay<OverlayItem>(
				items, icon, this, resourceProxy);
		// Removes every overlay except the station overlays, which stay tracked in stationOverlays.
		mapView.getOverlays().retainAll(stationOverlays);

		// Inserting at index 0 puts the position overlay first in the list, so the station
		// overlays are drawn after it.
		mapView.getOverlays().add(0, currentLocationOverlay);
		mapView.invalidate();

		// position center after MapView has been initialized.
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(new CenterOnLayoutListener(this, aPosition));
	}

	/**
	 * Does nothing when the layout had no progress bar or the view has not been created.
	 */
	private void showProgressCircle() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			Log.d(TAG, "enableProgressCircle");
		}
	}
	
	private void hideProgressCircle() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			Log.d(TAG, "disableProgressCircle");
		}
	}

	private void startLocationUpdates() {
		final LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		
		// Only the GPS provider decides whether the error dialog appears. Network updates are
		// requested as well, but that provider's enabled state is not kept.
		boolean gpsEnabled = false;
		try {
			// requestLocationUpdates throws IllegalArgumentException when the provider does not
			// exist. The exception is swallowed so that the other provider is still tried.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, networkMinTimeMs,
					(float) 50.0, this);
			locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (IllegalArgumentException ex) {
		}

		try {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, gpsMinTimeMs,
					(float) 10.0, this);
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (IllegalArgumentException ex) {
		}

		// This is reached when GPS is disabled or when its request threw, because gpsEnabled then
		// keeps its initial false.
		if (!gpsEnabled) {
			showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verfügbar");		
		}
	}


}
