package com.ixvatro.common.util;

import android.location.Location;
import android.location.LocationManager;

import com.ixvatro.efa.basic.Odv;

/**
 * The global state and location access that callers use, implemented by GlobalDataManager.
 */
public interface IGlobalDataManager{

	public Location getCurrentLocation();

	public Odv getCurrentOdv();
	
	public Object getGlobalValue(String key);
	
	public LocationManager getLocationManager();

	/**
	 * Adjust the value for the minimum distance interval for the Fine Listener
	 * @param milliseconds delay 
	 * @param meters distance
	 */
	public void adjustFineListenerLocationUpdatesParameters(long milliseconds,
			float meters);
	
	/**
	 * Verifies if the coarse (network) coordinates are available.
	 * @return <code>true</code> if any location is available
	 */
	public boolean isCoarseAvailable();

	/**
	 * Verifies if the finer (GPS) coordinates are available or not.
	 * @return <code>true</code> if any location is available
	 */
	public boolean isFineAvailable();
	
	/**
	 * Checks only whether the GPS provider is enabled in settings, not whether it currently has a
	 * fix.
	 */
	public boolean checkGPSAvailable();
	/**
	 * Remove the listener from receiving continuous updates about the
	 * current location.
	 * @param l the listener that should be removed.
	 */
	public void removeLocationListener(GlobalDataManager.CurrentOdvListener l);

	public void saveGlobalValue(String key, Object value);

	/**
	 * forHowLong is a duration in ms; Long.MAX_VALUE registers the listener with no time limit.
	 */
	public void startLocationListeners(GlobalDataManager.CurrentOdvListener l, long forHowLong);

	/**
	 * Stops all location updates and unregisters every listener.
	 */
	public void stopLocationListeners();

}
