package com.ixvatro.common.hermes.policies;

import android.location.Location;

import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;

public interface HermesPolicy {

	/**
	 * Number of positions off the route that are tolerated before the route counts as left.
	 */
	int ALLOWED_POSITIONS_OFF_ROUTE = 10;
	
	/**
	 * This constant is the maximum timespan in which no inaccurate position update have occoured without recognizing the last movement completly checked against the route.
	 */
	long ALLOWED_TIMESPAN_WITHOUT_LOCATION_UPDATES_INTERPOLATE = 2 * 60 * 1000;
	/**
	 * Maximum timespan without location updates in milliseconds.
	 */
	long ALLOWED_TIMESPAN_WITHOUT_LOCATION_UPDATES = 30 * 1000;

	/**
	 * Approaching Alarm time in milliseconds: An Alarm is triggered if the user is closer than tripEvent.time - APPROACHING_ALARM_TIME.
	 */
	double APPROACHING_ALARM_TIME = 2 * 60 * 1000;

	/**
	 * Snapping time in  milliseconds: Even if a user does not go to the station a process with time interval snapping time gets triggered during <code>APPROACHING_ALARM_TIME</code>.
	 */
	double SNAPPING_TIME_OF_TRIP_EVENT = 1.0* 60 * 1000;
	
	/**
	 * Snapping interval used for walking events, in milliseconds; currently the same one minute as
	 * other events.
	 */
	double SNAPPING_TIME_OF_TRIP_EVENT_WALK = 1.0* 60 * 1000;

	/**
	 * Upper speed bound for private transport, in the units the caller measures speed in.
	 */
	double MAX_POSSIBLE_PRIVATE_TRANSPORT_SPEED = 1.11;

	/**
	 * Called with an accurate position and the current Hermes time to pick and react to nearby
	 * trip events.
	 */
	void matchTripEventToPosition(Odv position, long currentTime);

	/**
	 * Timer driven counterpart to matchTripEventToPosition, used when no position decides the
	 * match.
	 */
	void matchTripEventToTime();
	
	void accuratePosUpdate(TwoReturnValues<RoutePoint, Double> routePointMinInfo, Odv currentOdv, Location currentLocation);
	
	void inaccuratePosUpdate(TwoReturnValues<RoutePoint, Double> routePointMinInfo, Odv currentOdv, Location currentLocation);
	

	/**
	 * @param ted
	 *            new Current tripevent.
	 */
	void tripEventChanged(HermesTripEvent ted);
	
	void cleanup();
	
	/**
	 * If a policy does have this flag it will get (if no gps updates occour) iterded in self intervals of average speed between last position and last gps position (check will be done)
	 */
	public boolean supportsInaccuratePositionUpdates();

	/**
	 * When true, trips in the past are not observed by this policy.
	 */
	public boolean ignoresPastTrips();
}
