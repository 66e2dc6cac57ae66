/*
 * Matches nearby trip events to private-transport positions. Accurate updates store the distance
 * from the route and the location accuracy, then match the nearby events to the current position.
 * Each nearby event in turn becomes hermes's current event and is reported as reached or
 * approaching by radius. A WALK_ARRIVE event, or its parent, gets one route check per pass using
 * the stored distance and accuracy. Afterwards the routeChecked flags on the nearby events and
 * their parents are cleared; timer ticks, trip-event changes and cleanup do nothing.
 */
package com.ixvatro.common.hermes.policies;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.RouteHelper;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class PrivateTransportPolicy implements HermesPolicy {

	protected final Hermes hermes;

	protected String LOG_TAG = "PrivateTransportPolicy";

	protected RouteHelper routeHelper = null;

	/**
	 * Written by accuratePosUpdate just before matching, so a direct call to
	 * matchTripEventToPosition uses values from the most recent accurate update.
	 */
	private float accuracy;

	private Double distanceFromRoute;
	
	private int tedIndex;
	private HermesTripEvent ted;

	public PrivateTransportPolicy(Hermes hermes) {
		this.hermes = hermes;
		this.routeHelper = new RouteHelper(hermes); 
	}

	@Override
	public void matchTripEventToTime() {
		Log.d(LOG_TAG, "Ignore timer interrupt in private policy.");
	}
	
	@Override
	public boolean ignoresPastTrips() {
		return false;
	}

	/**
	 * Empty here; CyclePathPolicy overrides it to forward to accuratePosUpdate.
	 */
	@Override
	public void inaccuratePosUpdate(TwoReturnValues<RoutePoint, Double> routePointMinInfo, Odv currentOdv, Location currentLocation) {
	}
	
	

	@Override
	public void accuratePosUpdate(TwoReturnValues<RoutePoint, Double> routePointMinInfo, Odv currentOdv, Location currentLocation) {
		distanceFromRoute = routePointMinInfo.secondValue;
		accuracy = currentLocation.getAccuracy();

		matchTripEventToPosition(currentOdv, hermes.hermesTime());
	}

	@Override
	public void matchTripEventToPosition(Odv od, long hermesTime) {
		Log.d(LOG_TAG, "matchTripEventToPosition");
		long start = SystemClock.elapsedRealtime();

		final List<HermesTripEvent> tripEvents = hermes.nearbyTripEvents(od);

		for (HermesTripEvent tripEvent : tripEvents) {

			// Events are made current one after another, so after the loop hermes holds the last
			// nearby event and its distance.
			hermes.setTed(tripEvent);
			hermes.setTedDistance(tripEvent.getDistanceFromCurrentPosition());
			
			//get index of tripevent in trip.tripEvents
			tedIndex = hermes.getTripEventsOfCurrentTrip().indexOf(hermes.getTed());
			
			ted = tripEvent;
			
			int routeIndex = hermes.getPreviousIndexOfMinTripPoint();
			int tedRouteIndex = hermes.getTed().getTripEvent().getRoutePointIndex();

			Log.d(LOG_TAG, "Ahead of route: routeIndex: "+routeIndex+ " tedRouteIndex: " + tedRouteIndex);

			// The snapping radius is tested first. Inside it the event is reported as approaching
			// and made current; between the snapping and approaching radii it is only reported as
			// approaching; beyond both, nothing is reported.
			if(hermes.getTedDistance() < hermes.getTripObserver().getSnappingRadius(ted)) {
				Log.i(LOG_TAG, "In place. Well done.");
				hermes.approachingTripEventDistance(hermes.getTed(), hermes.getTedDistance());
				hermes.newCurrent(hermes.getTed());
			} else if (hermes.getTedDistance() < hermes.getTripObserver().getApproachingRadius(ted)) {
				Log.i(LOG_TAG, "Approaching tripevent: " + hermes.getTedDistance() +"m " + hermes.getTed());
				hermes.approachingTripEventDistance(hermes.getTed(), hermes.getTedDistance());
			}


			//only once per walk
			//current
			HermesTripEvent te = null;
			boolean BWR = TripEvent.Action.WALK_ARRIVE.equals(ted.getTripEvent().getAction());
			if(BWR) {
				te = ted;
			}
			
			//parent?
			HermesTripEvent parent = ted.getParent();
			// When both the event and its parent are WALK_ARRIVE, the parent replaces the event
			// and is the one checked.
			boolean parentIsBWR = parent != null && TripEvent.Action.WALK_ARRIVE.equals(ted.getParent().getTripEvent().getAction());
			if(parentIsBWR) {
				te = ted.getParent();
			}

			// The flag stops a parent shared by several nearby events from being route-checked
			// more than once in one pass.
			if (te != null && !te.isRouteChecked()) {
				//route check 
				boolean onTrack = routeHelper.routeCheck(distanceFromRoute, accuracy, te);
				te.setRouteChecked(true);
			}


		}

		//reset routeChecked;
		for(HermesTripEvent te : tripEvents) {
			// Clearing the flags lets the next position update check the same walk again; only
			// events in this list and their direct parents are reset.
			te.setRouteChecked(false);
			HermesTripEvent parent = te.getParent();
			if(parent != null) {
				parent.setRouteChecked(false);
			}
		}
		 
		// Logs the elapsed milliseconds of the whole matching pass.
		Log.d(LOG_TAG, "BENCHMARK PrivateTransportPolicy#matchTripEventToPostion took"+(SystemClock.elapsedRealtime()-start));
	}

	@Override
	public void tripEventChanged(HermesTripEvent ted) {
		//ignored
		
	}

	@Override
	public boolean supportsInaccuratePositionUpdates() {
		return true;
	}

	@Override
	public void cleanup() {
		// ignore
	}

}
