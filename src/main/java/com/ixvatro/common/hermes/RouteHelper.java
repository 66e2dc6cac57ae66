/*
 * Decides after each position fix whether to raise STATUS_OFF_TRACK through the Hermes callback.
 * It raises STATUS_ON_TRACK_AGAIN once the user is back within the allowed deviation. warnLevel
 * and lastOffTrackTimestamp carry the warning state between calls and are reset together.
 */
package com.ixvatro.common.hermes;

public class RouteHelper {

	private static final String LOG_TAG = "RouteHelper";

	Hermes hermes;
	long lastOffTrackTimestamp = -1;
	int warnLevel = 0;

	public RouteHelper(Hermes hermes) {
		this.hermes = hermes;
	}

	/**
	 * Method checks the route. Returns true if the user was notified about
	 * being off track, false otherwise.
	 * 
	 * @param distanceFromRoute
	 * @param accuracy
	 * @param tripEvent
	 * @return boolean indicating if someone was notified
	 */
	public boolean routeCheck(
			double distanceFromRoute, float accuracy, 
			HermesTripEvent tripEvent) {
		
		boolean informedUser = false;
		
		long now = hermes.hermesTime();
		
		double maxDeviationFromRoute = hermes.getMaxDeviationFromRoute();
		
		long diffToLastWarning = now - lastOffTrackTimestamp;
		boolean alreadyInformed = true;

		if (warnLevel == 0) {
			alreadyInformed = false;
		} else {
			// The second warning may come only between one and five minutes after the first; from
			// the third on, more than five minutes must pass. For example, warnLevel 2 with 120000
			// ms elapsed stays informed.
			if (warnLevel == 1 && (diffToLastWarning > 60 * 1000 / 1 && diffToLastWarning < 60 * 1000 * 5 / 1)) {
				alreadyInformed = false;
			} else if (warnLevel >= 1 && diffToLastWarning > 60 * 1000 * 5 / 1) {
				alreadyInformed = false;
			}
		} 
		
		Log.d(LOG_TAG,"distance from route: "+distanceFromRoute+" maxDeviation: "+maxDeviationFromRoute+" accuracy: "+accuracy +" already informed: "+alreadyInformed);
		
		// Fixes with an accuracy of 600 or more neither warn nor clear the state.
		if ((distanceFromRoute > maxDeviationFromRoute) && accuracy < 600 && !alreadyInformed) {
			informedUser = true;
		}

		if (informedUser) {
			hermes.getCallback().onResult(HermesListener.MessageHeaders.STATUS_OFF_TRACK, tripEvent);
			lastOffTrackTimestamp = now;
			warnLevel ++;
		} 

		if (warnLevel > 0 && distanceFromRoute < maxDeviationFromRoute && accuracy < 600) {
			warnLevel = 0;
			lastOffTrackTimestamp = -1;
			hermes.getCallback().onResult(HermesListener.MessageHeaders.STATUS_ON_TRACK_AGAIN, tripEvent);
		}
		return informedUser;
	}

}
