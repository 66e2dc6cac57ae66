// Stand-in for the AR library's location manager (com.vellelin.android.util.location.VellelinLocationManager):
// the library is not served anywhere. It forwards the fixes of the device's GPS and network
// providers to the registered listeners.
package com.vellelin.android.util.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class VellelinLocationManager {

    private static final CopyOnWriteArrayList<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
    private static LocationManager locationManager;

    private static final LocationListener forwarder = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (LocationListener l : listeners) {
                l.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            for (LocationListener l : listeners) {
                l.onStatusChanged(provider, status, extras);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            for (LocationListener l : listeners) {
                l.onProviderEnabled(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (LocationListener l : listeners) {
                l.onProviderDisabled(provider);
            }
        }
    };

    public static void addLocationListener(LocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Starts forwarding the fixes of the given manager. */
    public static void setLocationManager(LocationManager manager) {
        disable();
        locationManager = manager;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (manager.getProvider(provider) != null) {
                    manager.requestLocationUpdates(provider, 1000, 1, forwarder, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                android.util.Log.w("VellelinLocationManager", "No permission for " + provider);
            }
        }
    }

    /** Stops forwarding fixes. */
    public static void disable() {
        if (locationManager != null) {
            locationManager.removeUpdates(forwarder);
            locationManager = null;
        }
    }
}
