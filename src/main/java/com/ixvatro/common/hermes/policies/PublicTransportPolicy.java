package com.ixvatro.common.hermes.policies;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.Hermes;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.RouteHelper;
import com.ixvatro.common.hermes.TripEventStorage;
import com.ixvatro.common.hermes.TripObserver;
import com.ixvatro.common.hermes.VehicleVerifier;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.content.MeansOfTransport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the policy for trips that have scheduled public transport. 
 *
 */
public class PublicTransportPolicy implements HermesPolicy {
	private static final String LOG_TAG = "PublicTransportPolicy";
	protected Hermes hermes;
	private final TripEventStorage tripEventStorage;
	private static final int DURATION_BEFORE_GOING_TO_SLEEP = 1000 * 10 * 60;
	private static final int TIMESPAN_BETWEEN_ENTER_VEHICLE_GOTO_SLEEP_MESSAGE = 1000 * 4 * 60;
	private static final int TIMESPAN_WAKEUP_BEFORE_NEXT_TRIP_EVENT = 1000 * 4 * 60;
	private static final int TOO_EARLY_TRESHOLD = 1000 * 10 * 60;

	private Double tedDistance;
	private HermesTripEvent ted = null;
	private int tedIndex = -1;
	VehicleVerifier vehicleVerifier = null;
	
	private Odv currentPos = null;
	private long latestPositionUpdate = -1;
	
	RouteHelper routeHelper = null;
	private float accuracy;
	private double distanceFromRoute = -1;

	public PublicTransportPolicy(Hermes hermes, TripEventStorage tripEventStorage) {
		this.hermes = hermes;
		this.tripEventStorage = tripEventStorage;

		routeHelper = new RouteHelper(hermes);
	}

	@Override
	public boolean ignoresPastTrips() {
		return false;
	}

	@Override
	public void tripEventChanged(final HermesTripEvent tripEvent) {
	}

	@Override
	public void accuratePosUpdate(final TwoReturnValues<RoutePoint, Double> closestRoutePointResult, final Odv vCurrentPose, final Location currentLocation) {
		this.distanceFromRoute = closestRoutePointResult.secondValue;
		this.accuracy = currentLocation.getAccuracy();
		matchTripEventToPosition(vCurrentPose, hermes.hermesTime());		
	}

	@Override
	public void inaccuratePosUpdate(final TwoReturnValues<RoutePoint, Double> closestRoutePointResult, final Odv vCurrentPose, final Location currentLocation) {
		matchTripEventToPosition(vCurrentPose, hermes.hermesTime());
	}

	/**
	 * Checks if user has possibly entered the vehicle after some timeout,
	 * only works if position updates for the 'ted' have been received in the meantime.
	 */
	private void checkUserEnteredVehicle(final HermesTripEvent enterVehicleEvent) {
		// A position counts as recent only if it is less than 60 s old in hermes time.
		// latestPositionUpdate starts at -1, so before the first position fix this is false and
		// currentPos, still null, is never dereferenced.
		final boolean havePositionUpdate = hermes.hermesTime() - latestPositionUpdate < 60000L;
		Log.d(LOG_TAG, "#checkUserEnteredVehicle: " + havePositionUpdate);
		
		// no position update, not sure if user has entered the vehicle...
		if (havePositionUpdate) {
			final double distance = currentPos.distanceTo(enterVehicleEvent.getTripEvent().getLocation());
			Log.d(LOG_TAG, "#checkUserEnteredVehicle distance: " + distance);
			// hundred meter is not far away...
			if (distance < 100) {
				// A distance under 100 m from the enter-vehicle location after the scheduled delay
				// triggers recalculate with RECALCULATION_REASON_HAS_MISSED_VEHICLE for that event.
				hermes.recalculate(Hermes.RECALCULATION_REASON_HAS_MISSED_VEHICLE, enterVehicleEvent);
			}
		}		
	}

	private void checkUserInsidePerfectVehicle(final Odv currentPos, final long currentTime, final TwoReturnValues<Long, Long> localTimes) {
		try {
		if (ted.getTripEvent().getAction() != null && ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
				// is the last ted an exit vehicle?
				Log.d(LOG_TAG, "Are we leaving the station?");
				if (tedIndex < 1)
					Log.w(LOG_TAG, "WARNING tedindex is: " + tedIndex + " set it to 1.");

				final HermesTripEvent prevTED = tripEventStorage.previous(ted);
				if (prevTED != null && prevTED.getTripEvent().getLocation() != null && currentPos != null) {
					final int distanceFromCurPosToPrev = prevTED.getTripEvent().getLocation().distanceTo(currentPos);
					final long previousTime = prevTED.getTripEvent().getTime() + localTimes.secondValue;
					
					final long timeToPrev = currentTime - previousTime;
					final boolean stillInStationLocation = distanceFromCurPosToPrev <= 2.0 * TripObserver.APPROACHING_RADIUS_OF_TRIP_EVENT;
					final boolean stilInStationTime = timeToPrev >= 180000L;
					final boolean stillInStation = stillInStationLocation && stilInStationTime;
					final String msg = "stillInStation: " + stillInStation + " previousTime: " + DateTimeHelper.getTimeStringLong(previousTime)
							+ " distanceFromCurPosToPrev: " + distanceFromCurPosToPrev + " stillInStationLocation: " + stillInStationLocation + " stillInStationTime: " + stilInStationTime;
					Log.d(LOG_TAG, msg);

					if (stillInStation) {
						hermes.recalculate(Hermes.RECALCULATION_REASON_HAS_MISSED_VEHICLE, ted);
					}
				}
			}
		} catch (final Exception e) {
			MDVLogger.e(LOG_TAG, "EXCEPTION THROWN: " + e.getLocalizedMessage());
		}	
	}

	@Override
	public void cleanup() {		
		MDVLogger.d(LOG_TAG, "cleaning up...");
		if (vehicleVerifier != null) {
			vehicleVerifier.stop();
			vehicleVerifier = null;
		}
	}

	protected void constraintsInApproachingArea(final long timeToTED) {
		Log.i(LOG_TAG, "tedDistance < APPROACHING_RADIUS_OF_TRIP_EVENT");

		// perhaps the previous event is a more suitable approaching event (especially if user is really late)?
		if (ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			// The index is clamped to 1 so the event at index 0 is never taken as the previous
			// event. The get can still throw if the trip list has fewer than two entries.
			final int prevIndex = Math.max(1, tedIndex-1);
			final HermesTripEvent prevEvent = hermes.getTripEventsOfCurrentTrip().get(prevIndex);
			
			if (prevEvent != null && (prevEvent.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) || prevEvent.getTripEvent().getAction().equals(TripEvent.Action.WALK_PT))) {
				// A walk event just before the enter vehicle may be the better target. Inside its
				// snapping radius it becomes current and the vehicle checks are skipped; inside only
				// its larger approaching radius it is approached.
				if (tedDistance < hermes.getTripObserver().snappingRadiusWalk(prevIndex)) {
					newCurrent(prevEvent);
					return;
				}
				else if (tedDistance < hermes.getTripObserver().approachingRadiusWalk(prevIndex))
					hermes.approachingTripEventDistance(prevEvent, tedDistance);
			}
		}
		
		// between four minutes late and two minutes early
		if (timeToTED > -1 *TIMESPAN_WAKEUP_BEFORE_NEXT_TRIP_EVENT && timeToTED < 1000 * 60 * 2) {
			Log.i(LOG_TAG, "Your vehicle will arrive shortly.");

			hermes.approachingTripEventTime(ted, timeToTED);

			final boolean stillApproaching = hermes.getTripObserver().isApproaching(tedIndex);
			if (!stillApproaching) {
				Log.d(LOG_TAG, "In approaching area, but not approaching anymore. Maybe we should fire a snapping event.");
			}
		}
	}

	protected void constraintsInSnappingArea(final Odv currentPos, final long timeToTED) {
		// The branches are checked in order, and the first match wins. Once the user is more than
		// 5 min late, only an enter vehicle event with a fully critical delay leads to a
		// recalculation. Between 5 min and 1 min late, the delay decides between recalculating and
		// making the event current. Within ±1 min the event becomes current.
		if (timeToTED < -300000L
				&& ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)
				&& delayIsCritical(currentPos, timeToTED) == 1.0f) {
			Log.d(LOG_TAG, "Delayed and outside vehicle. Will recalculate.");
			hermes.recalculate(Hermes.RECALCULATION_REASON_DELAYED, ted, timeToTED);
		} else if (timeToTED > -300000L && timeToTED <= -60000L) {

			final float isDelayCritical = delayIsCritical(currentPos, timeToTED);
			Log.d(LOG_TAG, "We are delayed. but in snapping radius. critical? " + isDelayCritical);

			if (isDelayCritical == 1.0f) {
				hermes.recalculate(Hermes.RECALCULATION_REASON_DELAYED, ted, timeToTED);
			} else {
				if (!ted.isApproached()) {
					Log.d(LOG_TAG, "weird having a current without approaching: " + ted);
					hermes.approachingTripEventTime(ted, timeToTED);
				}
				newCurrent(ted);
			}
		} else if (timeToTED > -60000L && timeToTED <= 60000L) {
			Log.d(LOG_TAG, "In time and in place. Well done.");

			if (!ted.isApproached()) {
				Log.d(LOG_TAG, "wweirdhaving a current without approaching: " + ted);
				hermes.approachingTripEventTime(ted, timeToTED);
			}
			newCurrent(ted);
		} else if (timeToTED > 0 && timeToTED < 1000 * 60 * 2 && ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			Log.i(LOG_TAG, "Alarm: Your vehicle will arrive shortly");

			hermes.approachingTripEventTime(ted, timeToTED);
		} else if (timeToTED > 1 * 60 * 1000) {
			Log.i(LOG_TAG, "We are too early ["+((timeToTED - 1 * 60 * 1000) / 1000.0) + "]s");

			// nothing is done yet for an early enter vehicle event
			if (ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {

			}
		}
	}

	private void constraintsOutsideApproachingArea(final Odv currentPos, final long timeToTED) {
		// Both checks run, so a critical delay combined with an unreachable event calls
		// recalculate twice, for the delay and for the unreachable event.
		if (timeToTED < -300000L && (1.0 == delayIsCritical(currentPos, timeToTED))) {
			Log.d(LOG_TAG, "Not in the inner circle and delay is critical. Recalculate.");
			hermes.recalculate(Hermes.RECALCULATION_REASON_DELAYED, ted, timeToTED);
		}
		final boolean tripEventIsReachable = hermes.getTripObserver().isTripEventReachable(tedDistance, timeToTED);
		if (!tripEventIsReachable) {
			hermes.recalculate(Hermes.RECALCULATION_REASON_NOT_REACHABLE, ted);
		}
	}

	/**
	 * Delay is critical, if the time to the next event is below the delay,
	 * or the user is too late for the current event.
	 * @param currentPos the current position
	 * @param timelagToTED the time lag to the ted
	 * @return 1.0 if the delay is critical, 0.5 if it might be critical, 0.0 otherwise
	 */
	public float delayIsCritical(final Odv currentPos, final long timelagToTED) {
		boolean result = false;
		float ret = 0.0f;
		// The index is clamped to at least 1, so index 0 and a missing ted (indexOf gives -1) both
		// start at 1. It is computed before the null check on ted, and indexOf(null) returns -1,
		// so it is clamped as well.
		final int curIndex = Math.max(1, hermes.getTripEventsOfCurrentTrip().indexOf(ted));

		if (ted == null) {
			MDVLogger.e(LOG_TAG, "TED is null, that should not happen!");
			ret = 0.0f;
		} else {
			// MOT 99 and 100 are the walking modes, and every MOT check in this class uses the
			// same pair. For them, criticality is measured against the next enter vehicle event at
			// or after curIndex.
			if (ted.getTripEvent().getMot() == MeansOfTransport.WALK_PT || ted.getTripEvent().getMot() == MeansOfTransport.WALK_IT) {
				for (int i = curIndex; i < hermes.getTripEventsOfCurrentTrip().size(); i++) {
					final HermesTripEvent te = hermes.getTripEventsOfCurrentTrip().get(i);
					if (te.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
						final double distance = currentPos.distanceTo(te.getTripEvent().getLocation());

						final long timeLeft = te.getTripEvent().getTime() - hermes.hermesTime();
						final double maxSpeed = 1.11;
						// requiredTime is only logged. The decision uses requiredSpeed, compared
						// against a 1.11 m/s walking pace, and no time left at all counts as critical.
						final double requiredTime = (distance / maxSpeed) * 1000;
						
						// distance / time left --> m / s
						final double requiredSpeed = distance / (0.001 * timeLeft);
						
						if (timeLeft <= 0 || requiredSpeed > 2 * maxSpeed) {
							ret = 1.0f;
						} else if (requiredSpeed > maxSpeed)
							ret = 0.5f;

						Log.d(LOG_TAG, "No time left: " + result + " maxSpeed: " + maxSpeed + " required speed: " + requiredSpeed + " distance: " + distance + " timeLeft: " + timeLeft + "[ms] requiredTime: " + requiredTime +  "[ms] enter_vehicle: " + te.getTripEvent().getTime() + " hermesTime: " + hermes.hermesTime());

						break;
					}
				}
			} else if (ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) || ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
				if (curIndex < hermes.getTripEventsOfCurrentTrip().size()-1) {
					final HermesTripEvent nextTripEvent = hermes.getTripEventsOfCurrentTrip().get(curIndex+1);
					if (nextTripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
						final long diffToNextTrip = nextTripEvent.getTripEvent().getTime() - ted.getTripEvent().getTime();
						// A negative time lag is a delay: a gap of 3 min to the next enter vehicle
						// is critical once the user is 3 min late.
						result = diffToNextTrip <= -timelagToTED;
						Log.d(LOG_TAG, "diffToNext: " + diffToNextTrip + " delay: " + timelagToTED + " critical: " + result);

						if (result)
							ret = 1.0f;
					}
				}
			}

			Log.d(LOG_TAG, "delayIsCritical?: " + result + " result: " + ret);
		}
		return ret;
	}

	/**
	 * Sends the device to sleep if the ted is far enough in the future.
	 */
	protected void enablingSleepingMode(final long timelagToTED) {
		// user might be sleeping while in vehicle
		final boolean userSleepingWhileInVehicle = ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE) && timelagToTED > DURATION_BEFORE_GOING_TO_SLEEP;

		// user might be sleeping while waiting for vehicle
		final boolean userOnVehicleTooLong = ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE) && (timelagToTED > DURATION_BEFORE_GOING_TO_SLEEP);

		if ((userSleepingWhileInVehicle || userOnVehicleTooLong) && tedIndex > 0) {
			// tedIndex - 1 is read only when ted has a previous event in the trip.
			final HermesTripEvent prevEvent = hermes.getTripEventsOfCurrentTrip().get(tedIndex-1);
			final long timeOfEnterEvent = prevEvent.getTripEvent().getTime();

			// check if we have already been in the vehicle a long time before we can actually go to sleeping mode
			final long enterVehicleTimeLag = hermes.hermesTime() - timeOfEnterEvent;
			if (enterVehicleTimeLag > TIMESPAN_BETWEEN_ENTER_VEHICLE_GOTO_SLEEP_MESSAGE) {
				// set the time to the next event - a margin, to actually wake up the user before the event
				final long timeToEvent = timelagToTED - TIMESPAN_WAKEUP_BEFORE_NEXT_TRIP_EVENT;
				Log.d(LOG_TAG, "TED: " + ted.getTripEvent().toShortString() + " timeToTed: " + timelagToTED + " going to sleep: " + timeToEvent + " longEnoughInsideVehicle: " + userSleepingWhileInVehicle + " waitingLongEnough: " + userOnVehicleTooLong);
				// Verification is stopped before sleeping, but vehicleVerifier is kept rather than
				// set to null. Only cleanup nulls it.
				if (vehicleVerifier != null)
					vehicleVerifier.stop();
				hermes.getCallback().gotoSleep(timeToEvent, true);
			}
		}
	}

	protected HermesTripEvent getTed() {
		return ted;
	}

	@Override
	public boolean supportsInaccuratePositionUpdates() {
		return true;
	}

	private void initVehicleVerifier(Odv firstPos) {
		vehicleVerifier = new VehicleVerifier(new VehicleVerifier.VehicleVerifierListener() {

			@Override
			public void onVehicleFound(final Map<String, VehicleInfo> lines) {
				final Map<String, VehicleInfo> result = new HashMap<String, VehicleInfo>();
				// Copies are made while holding the caller's map lock, so entries handed to hermes
				// are unaffected by later changes to lines.
				synchronized (lines) {
					for (final Map.Entry<String, VehicleInfo> e : lines.entrySet()) {
						result.put(e.getKey(), new VehicleInfo(e.getValue()));
					}
				}
				final StringBuffer sb = new StringBuffer();
				for (final Map.Entry<String, VehicleInfo> e : result.entrySet()) {
					final VehicleInfo vi = e.getValue();
					sb.append(vi.toShortString());
				}
				Log.d(LOG_TAG, "Received vehicles: " + sb.toString());
				sb.delete(0, sb.length());

				// send out information about the lines that have been found
				hermes.vehicleInformationReceived(result);
			}
		});
		// The timer's first check runs at once: the position it checks is added before.
		vehicleVerifier.addNewCurrentOdv(firstPos);
		vehicleVerifier.start();
	}

	private void matchTripEventPositionVehicle(final Odv currentPos, final long currentTime, final TwoReturnValues<Long, Long> localTimes, final long timeToTED) {
		long benchmarkBegin = SystemClock.elapsedRealtime();

		Log.d(LOG_TAG, "Vehicle mode.");
		final double snappingRadius = hermes.getTripObserver().getSnappingRadius(ted);
		final double approachingRadius = hermes.getTripObserver().getApproachingRadius(ted);

		if (tedDistance < snappingRadius) {
			constraintsInSnappingArea(currentPos, timeToTED);
		} else if (tedDistance <= approachingRadius) {
			constraintsInApproachingArea(timeToTED);
		} else if (tedDistance > approachingRadius) {
			constraintsOutsideApproachingArea(currentPos, timeToTED);
		}

		// do an additional check -> a user must not be in the vehicle if the vehicle of the previous TED has not left yet
		checkUserInsidePerfectVehicle(currentPos, currentTime, localTimes);

		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPositionVehicle took " + (SystemClock.elapsedRealtime() - benchmarkBegin));
	}

	/**
	 * Find the trip event corresponding to the given position and time.
	 * If it is not the current event, then either:
	 * - reset the current event...
	 * - snap to a new trip event if we are 'close' depending on the movement
	 * - approach a new trip event.
	 */
	@Override
	public void matchTripEventToPosition(final Odv currentPos, final long currentTime) {
		// A copy is stored because checkUserEnteredVehicle reads this position later, from a
		// scheduled runnable.
		this.currentPos = currentPos.copy();
		this.latestPositionUpdate = currentTime;

		// While riding (the current event is the boarding), the vehicle check is given the positions.
		if (hermes.getCurrentEvent() != null && hermes.getCurrentEvent().getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			if (vehicleVerifier == null) {
				initVehicleVerifier(currentPos.copy());
			} else {
				vehicleVerifier.addNewCurrentOdv(currentPos.copy());
			}
		}

		long benchmarkBegin = SystemClock.elapsedRealtime();


		// process all nearby trip events
		final List<HermesTripEvent> results = hermes.nearbyTripEvents(currentPos);
		for (final HermesTripEvent result : results) {
			hermes.setTed(result);
			hermes.setTedDistance(result.getDistanceFromCurrentPosition());

			ted = result;
			tedDistance = ted.getDistanceFromCurrentPosition();
			// tedIndex is set from the nearby result. It is updated when ted is swapped for
			// the following event below.
			tedIndex = hermes.getTripEventsOfCurrentTrip().indexOf(ted);

			Log.d(LOG_TAG, ">>>>>>>>>>>>>> PROCESSING TED: " + ted + " current: " + hermes.getCurrentEvent());

			final TwoReturnValues<Long, Long> localTimes = hermes.toLocaleTime();
			final long tedTime = ted.getTripEvent().getTime() + localTimes.secondValue;
			final long timeToTED = tedTime - currentTime;

			// while the current event is an enter vehicle, the event following it may be the better TED
			if (hermes.getCurrentEvent() != null 
					&& hermes.getCurrentEvent().getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)
					&& !ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {

				final int indexOfCurrentTripEvent = hermes.getTripEventsOfCurrentTrip().indexOf(hermes.getCurrentEvent());

				if (indexOfCurrentTripEvent < hermes.getTripEventsOfCurrentTrip().size()-1) {
					final HermesTripEvent tedLoop = hermes.getTripEventsOfCurrentTrip().get(indexOfCurrentTripEvent+1);
					final double tedLoopDistance = tedLoop.getTripEvent().getLocation().distanceTo(currentPos);
					final double diff = Math.abs(tedLoopDistance - tedDistance);
					final double differenceAllowed = 0.3 * tedDistance;

					if (diff < differenceAllowed) {
						// change in TED detected
						hermes.setTedDistance(tedLoopDistance);

						ted = tedLoop;
						tedIndex = indexOfCurrentTripEvent+1;
						tedDistance = tedLoopDistance;

						Log.d(LOG_TAG, "nextDistance=" + tedLoopDistance + " TED changed! to " + ted);						
					}
				}
			}

			if (ted == null) {
				Log.e(LOG_TAG, "WARNING: TED IS NULL, BUT IT SHOULDN't BE!");
				return;
			}

			Log.i(LOG_TAG, "tedTime: " + DateTimeHelper.getTimeStringLong(tedTime) + " timeOfPos: " + DateTimeHelper.getTimeStringLong(currentTime) + " timelag: " + timeToTED);

			Log.i(LOG_TAG, "MOT of ted: " + ted.getTripEvent().getMot());
			// Vehicle processing covers every MOT except the two walking values. Sleep mode is
			// only considered after vehicle matching.
			if (ted.getTripEvent().getMot() != MeansOfTransport.WALK_PT && ted.getTripEvent().getMot() != MeansOfTransport.WALK_IT) {
				matchTripEventPositionVehicle(currentPos, currentTime, localTimes, timeToTED);
				enablingSleepingMode(timeToTED);
			} else {
				matchTripEventToPositionWalk(currentPos, timeToTED);
			}

			Log.d(LOG_TAG, "<<<<<<<<<<<<<< PROCESSING TED DONE");
		}

		// NOTE: process every result first before setting routechecked = false for all points.
		for (final HermesTripEvent hermesTripEvent : results) {
			hermesTripEvent.setRouteChecked(false);

			final HermesTripEvent parent = hermesTripEvent.getParent();
			if (parent != null) {
				parent.setRouteChecked(false);
			}
		}

		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPostion took " + (SystemClock.elapsedRealtime() - benchmarkBegin));
	}

	private void matchTripEventToPositionWalk(final Odv currentPos, final long timelagToTED) {
		Log.d(LOG_TAG, "Walking mode.");
		
		long benchmarkBegin = SystemClock.elapsedRealtime();

		// get average accuracy
		float accuracySum = 0;
		RingBuffer<Float> accuracyBuffer = hermes.getAccuracyBuffer();
		for (Float f : accuracyBuffer) {
			accuracySum += f;
		}		
		float avgAccuracy = accuracySum / accuracyBuffer.size();

		double snappingRadius = TripObserver.SNAPPING_RADIUS_TRIP_EVENT_WALK;
		double approachingRadius = TripObserver.APPROACHING_RADIUS_OF_TRIP_EVENT_WALK;

		Log.i(LOG_TAG, "collected accuracy: " + hermes.getAccuracyBuffer().toString() + "average: " + avgAccuracy);
		
		if (avgAccuracy > 20) {
			// raise the snapping and approaching radius
			snappingRadius = TripObserver.SNAPPING_RADIUS_OF_TRIP_EVENT;
			approachingRadius = TripObserver.APPROACHING_RADIUS_OF_TRIP_EVENT;			
		} else {
			// check for being near end
			final boolean isWalkArrive = ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) || ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_PT);
			// Walk-specific radii apply only when the event is at least two positions before the
			// end of the trip.
			final boolean farAwayFromEnd = (tedIndex < hermes.getTripEventsOfCurrentTrip().size() - 2);
			if (isWalkArrive && farAwayFromEnd) {
				snappingRadius = hermes.getTripObserver().snappingRadiusWalk(tedIndex);
				approachingRadius = hermes.getTripObserver().approachingRadiusWalk(tedIndex);			
			}
		}

		Log.i(LOG_TAG, "snapping radius: " + TripObserver.SNAPPING_RADIUS_TRIP_EVENT_WALK + "-->" + snappingRadius + " approaching radius: " + TripObserver.APPROACHING_RADIUS_OF_TRIP_EVENT_WALK + "-->" + approachingRadius);
		if (tedDistance < snappingRadius) {
			// walking trip event in snapping radius

			if (timelagToTED < -300000L
					&& delayIsCritical(currentPos, timelagToTED) == 1.0f) {
				Log.i(LOG_TAG, "Heavily delayed. Will recalculate.");

				hermes.recalculate(Hermes.RECALCULATION_REASON_DELAYED, ted, timelagToTED);
			} else if (timelagToTED < -60000L) {
				Log.i(LOG_TAG, "A little delayed.");
				newCurrent(ted);

				// send out message that speedup will be necessary?
				if (delayIsCritical(currentPos, timelagToTED) > 0.0f) {
					sendOutSpeedUpMessage(ted, timelagToTED);
				}
			} else if (timelagToTED >= -60000L && timelagToTED <= 60000L) {
				Log.i(LOG_TAG, "In time and in place. Well done.");
				newCurrent(ted);
			} else if (timelagToTED > 60 * 1000){
				Log.i(LOG_TAG, "Too early. But in place.");
				hermes.approachingTripEventDistance(ted, tedDistance);
				newCurrent(ted);

				if (timelagToTED > TOO_EARLY_TRESHOLD) {
					Log.i(LOG_TAG, "So recalculating for an earlier connection");
				}
			}

		} else if (tedDistance < approachingRadius) {
			// arrival in approaching area
			if (delayIsCritical(currentPos, timelagToTED) == 1.0f) {
				Log.i(LOG_TAG, "Delay is critical, recalculating");				
				hermes.recalculate(Hermes.RECALCULATION_REASON_DELAYED, ted, timelagToTED);
			} else {
				Log.i(LOG_TAG, "Approaching tripevent: " + tedDistance + "m " + ted);
				hermes.approachingTripEventDistance(ted, tedDistance);

				// an exit vehicle event just before the last event becomes current within its last 30 seconds
				if (tedIndex == hermes.getTripEventsOfCurrentTrip().size()-2
						&& ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)
						&& timelagToTED >= -30*1000 && timelagToTED < 0) {
					newCurrent(ted);					
				}
			}
		} else if (tedDistance > approachingRadius) {
			// not arrived neither in approaching area...recalculate?
			float delayIsCritical = delayIsCritical(currentPos, timelagToTED);
			if (delayIsCritical == 1.0f) {
				Log.i(LOG_TAG, "Not in inner circle. But delay is critical.");
				hermes.recalculate(Hermes.RECALCULATION_REASON_DELAYED, ted, timelagToTED);
			} else if (delayIsCritical == 0.5f) {
				Log.i(LOG_TAG, "Not in inner circle. But delay might be critical. Send out speed-up message");	
				sendOutSpeedUpMessage(ted, timelagToTED);				
			}	
		}

		if (distanceFromRoute != -1) {
			HermesTripEvent walkTripEvent = null;

			// the ted itself or its parent may be the walk arrive to check
			final boolean parentIsNull = ted.getParent() == null;
			final boolean tedIsRouteCheckCandidate = TripEvent.Action.WALK_ARRIVE.equals(ted.getTripEvent().getAction());
			final boolean parentTedIsRouteCheckCandidate = !parentIsNull && TripEvent.Action.WALK_ARRIVE.equals(ted.getParent().getTripEvent().getAction());

			if (tedIsRouteCheckCandidate)
				walkTripEvent = ted;
			if (parentTedIsRouteCheckCandidate) {
				walkTripEvent = ted.getParent();
			}

			if (walkTripEvent != null && !walkTripEvent.isRouteChecked()) {
				Log.d(LOG_TAG, "route helper: " + routeHelper + " distanceFromRoute: " + distanceFromRoute + " accuracy: " + accuracy + " walkArrive: " + walkTripEvent);
				routeHelper.routeCheck(distanceFromRoute, accuracy, walkTripEvent);
				// The event is marked so the route is checked once per position update. The flag
				// is cleared at the end of matchTripEventToPosition.
				walkTripEvent.setRouteChecked(true);
			}
		}

		Log.d(LOG_TAG, "BENCHMARK PublicTransportPolicy#matchTripEventToPositionWalk took " +(SystemClock.elapsedRealtime() - benchmarkBegin));
	}

	@Override
	public void matchTripEventToTime() {

		// find next current by time to start
		this.distanceFromRoute = -1;
		final long lastAccuratePosTimeOffset = SystemClock.elapsedRealtime() - hermes.getLastAccuratePosUpdate();
		final long lastInaccuratePosTimeOffset = SystemClock.elapsedRealtime() - hermes.getLastInaccuratePosUpdate();
		// The newer of the two fixes is used. Under 30 s nothing happens. Between 30 s and 120 s
		// an interpolated position is tried first. From 120 s on, or when interpolation fails or
		// gives null, matching falls back to the trip schedule.
		final long diff = Math.min(lastAccuratePosTimeOffset, lastInaccuratePosTimeOffset);
		
		if (diff < 30 * 1000) {
			Log.d(LOG_TAG, "Timestamp last accurate position: " + hermes.getLastAccuratePosUpdate() + " to now: " + diff + ". Nothing to do");
		} else {
			if (diff < 120 * 1000){
				// perform interpolation
				try {
					Log.d(LOG_TAG, "In interpolation mode");

					final Odv interpolatedPosition = hermes.getTripObserver().interpolateCurrentPosition();
					if (interpolatedPosition != null) {
						Log.d(LOG_TAG, "interpolated position: " + interpolatedPosition.toString());
						matchTripEventToPosition(interpolatedPosition, hermes.hermesTime());
						return;
					}
				} catch (final Exception e) {
					MDVLogger.e(LOG_TAG, e.getMessage(), e);
				}
			}

			// no interpolated position, fall back to matching by time
			Log.i(LOG_TAG, "Without an accurate GPS signal. Last signal at: " + hermes.getLastAccuratePosUpdate() + " toNow: " + diff + ". And Action!");
			final TwoReturnValues<HermesTripEvent, Long> nextTETbyTime = hermes.nextTripEventByTime();
			hermes.setTet(nextTETbyTime.firstValue);
			hermes.setTetApproachingTime(nextTETbyTime.secondValue);

			// only fire off an approaching when we are less than two minutes away -> the approach time is not so interesting.
			if (hermes.getTetApproachingTime() < 1000 * 60 * 2) 
				hermes.approachingTripEventTime(hermes.getTet(), hermes.getTetApproachingTime());
			// An event that is 1 min or less away, or already overdue, becomes current. This
			// applies even though it was only approached within 2 min.
			if (hermes.getTetApproachingTime() <= 60000) {
				newCurrent(hermes.getTet());
			}
		}
	}

	/**
	 * Fires newCurrent for the given tripEvent.
	 */
	private void newCurrent(final HermesTripEvent tripEvt) {
		hermes.newCurrent(tripEvt);

		// additional logic when user has entered the vehicle
		if (TripEvent.Action.ENTER_VEHICLE.equals(tripEvt.getTripEvent().getAction())) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					checkUserEnteredVehicle(tripEvt);
				}
			};

			// the runnable is scheduled between one and two minutes from now
			final HermesTripEvent nextEvent = tripEventStorage.next(tripEvt);
			// nextEvent is dereferenced without a null check, so an enter vehicle event must
			// always have a following event in tripEventStorage. With none, this throws out of
			// newCurrent after hermes.newCurrent has already fired.
			final long timelagToNextTripEvent = nextEvent.getTripEvent().getTime() - tripEvt.getTripEvent().getTime();			
			// The delay is the gap to the next event, clamped to the range 60 s to 120 s. A 45 s
			// gap gives 60 s, a 90 s gap gives 90 s, and a 5 min gap gives 120 s.
			long offset = Math.min(timelagToNextTripEvent, 120000L);

			if (offset < 60000L)
				offset = 60000L;

			final long timestamp =  hermes.hermesTime() + offset;
			
			Log.d(LOG_TAG, "Having an enter vehicle event, schedule entered vehicle runnable at: " + DateTimeHelper.getTimeString(timestamp, null)
					+ " now: " + DateTimeHelper.getTimeString(hermes.hermesTime(), null) + " nextEvent: " + nextEvent.toString() + " given: " + tripEvt.toString() + " offset: " + offset);
			hermes.scheduleRunnable(timestamp, runnable);
		}
	}

	private void sendOutSpeedUpMessage(final HermesTripEvent ted, final long delay) {
		// inform about the speed-up only once per parent event
		if (ted.getParent() != null) {
			final HermesTripEvent parent = ted.getParent();
			if (!parent.isInformedAboutSpeedUp()) {
				parent.setInformedAboutSpeedUp(true);
				// The message carries the field this.ted, not the parameter. Every call in this
				// class passes that same ted.
				hermes.getCallback().onResult(HermesListener.MessageHeaders.SPEED_UP, this.ted, delay);
			}
		}
	}

	protected void setHermes(final Hermes hermes) {
		this.hermes = hermes;
	}
	public void setTed(final HermesTripEvent ted) {
		this.ted = ted;
	}
}
