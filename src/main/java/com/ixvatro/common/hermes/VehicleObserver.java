package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

/**
 * Holds the listener for later callbacks; checkState currently does nothing, so the listener is
 * never called.
 */
public class VehicleObserver {
	private final VehicleObserverListener listener;
	
	/**
	 * Creates a vehicle observer that reports to the given listener.
	 * @param listener the listener to notify
	 */
	public VehicleObserver(VehicleObserverListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Check whether we are on a wrong vehicle.
	 * @param trip the trip to check
	 */
	public void checkState(Trip trip) {
		// do things here and call back listener when appropriate (tripEventChanged)
	}
	
	public interface VehicleObserverListener {
		public void onTripEventChanged(TripEvent newTripEvent);
	}
}
