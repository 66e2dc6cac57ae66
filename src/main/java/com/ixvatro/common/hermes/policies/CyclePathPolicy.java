/*
 * Handles position updates for a cycling trip. Each update is route-checked, then compared with
 * the second-to-last trip event of the current trip to report arrival once, within 100 m.
 * Otherwise the device is told to sleep for the update interval when that interval exceeds one
 * minute and the position is on track. Inaccurate updates go through the same accurate-update
 * path, and the parent's trip-event matching by position is not run here.
 */
package com.ixvatro.common.hermes.policies;

import android.location.Location;

import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;

public class CyclePathPolicy extends PrivateTransportPolicy implements
		HermesPolicy {

	private final static String LOG_TAG = "CyclePathPolicy";

	/**
	 * Set once the arrival message has been sent and never cleared in this class, so
	 * DESTINATION_REACHED fires at most once per policy instance.
	 */
	private boolean informedAboutDestination = false;

	public CyclePathPolicy(Hermes hermes) {
		super(hermes);
	}

	@Override
	public boolean ignoresPastTrips() {
		return true;
	}

	@Override
	public void inaccuratePosUpdate(
			TwoReturnValues<RoutePoint, Double> routePointMinInfo,
			Odv currentOdv, Location currentLocation) {
		accuratePosUpdate(routePointMinInfo, currentOdv, currentLocation);
	}



	@Override
	public void accuratePosUpdate(
			TwoReturnValues<RoutePoint, Double> routePointMinInfo,
			Odv currentOdv, Location currentLocation) {

		Log.d(LOG_TAG, "accuratePosUpdate");

		// No trip event is passed to the route check here; its result only decides whether
		// sleeping is allowed at the end.
		boolean offTrack = routeHelper.routeCheck(
				routePointMinInfo.secondValue,
				currentLocation.getAccuracy(), null);

		//arrivedAtDestination
		try {
			// The second-to-last event is treated as the destination; a list with fewer than two
			// entries throws, is caught below, and the sleep decision still runs.
			HermesTripEvent finalDestination = hermes.getTripEventsOfCurrentTrip().get(hermes.getTripEventsOfCurrentTrip().size() - 2);
			Odv destination = finalDestination.getTripEvent().getLocation();
			if (destination != null && destination.hasValidCoordinates()) {
				if (currentOdv.distanceTo(destination) < 100 && !informedAboutDestination) {
					informedAboutDestination = true;
					hermes.getCallback().onResult(HermesListener.MessageHeaders.DESTINATION_REACHED,
							finalDestination);
					// The update that reports arrival skips the sleep decision.
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}

		long updateInterval = hermes.getUpdateInterval();
		// Example: an interval of 90000 ms exceeds 60000, so an on-track rider sleeps for 90 s;
		// exactly 60000 ms does not sleep.
		boolean goToSleep = updateInterval > 60 * 1000;
		Log.d(LOG_TAG, "updateInterval: " + updateInterval + " will goto sleep: " + goToSleep + " offTrack: " + offTrack);

		if (goToSleep && !offTrack) {
			hermes.getCallback().gotoSleep(updateInterval, true);
		}
	}

	@Override
	public boolean supportsInaccuratePositionUpdates() {
		return false;
	}
}
