/*
 * Runs on its own thread and takes HermesEvent objects from a blocking queue one at a time,
 * sending each through handle to handlers for position fixes, timer ticks, trip selection,
 * realtime changes and settings. Each position fix is projected onto the trip's route polyline,
 * and the result goes to the active HermesPolicy, which is chosen from the trip events' means of
 * transport and replaced as progress moves on. Policies call back into the public methods here,
 * which update the shared progress state (current event and index, ted, tet) and report to the
 * HermesCallback. A trip must be selected before any position or timer event arrives, because
 * policy stays null until then. Times come from toLocaleTime, which applies an NTP offset or a
 * simulation override.
 */
package com.ixvatro.common.hermes;

import android.location.Location;
import android.os.SystemClock;

import com.ixvatro.common.hermes.policies.CyclePathPolicy;
import com.ixvatro.common.hermes.policies.HermesPolicy;
import com.ixvatro.common.hermes.policies.PrivateTransportPolicy;
import com.ixvatro.common.hermes.policies.PublicTransportPolicy;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.IGlobalDataManager;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.content.MeansOfTransport;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class Hermes implements Runnable {

	/**
	 * Reason codes for recalculate; any other int makes it throw IllegalArgumentException.
	 */
	public static final int RECALCULATION_REASON_OFF_ROUTE = 0;
	public static final int RECALCULATION_REASON_DELAYED = 1;
	public static final int RECALCULATION_REASON_TOO_EARLY = 2;
	public static final int RECALCULATION_REASON_HAS_MISSED_VEHICLE = 3;
	public static final int RECALCULATION_REASON_NOT_REACHABLE = 4;
	
	/**
	 * Matches the literal index 1 that handleNewTrip and setTripEventsOfCurrentTrip use to read
	 * timeOfFirstTripEvent.
	 */
	public static final int INDEX_OF_FIRST_TRIP_EVENT = 1;

	/** The maximum accuracy in meters we tolerate to call Position updates as accurate. */
	private static final float MAX_ACCURACY_TRESHOLD = 30.0f;
	
	private static final float IGNORE_ACCURACY_TRESHOLD = 2000.0f;

	/**
	 * Two minutes in milliseconds; handleUpdateIntervalSet compares it with the time elapsed since
	 * the last accurate fix.
	 */
	private static final long INITPHASE_DURATION_ON_ROUTE = 120000;

	/** allow a user to move backwards. */ 
	private static final int ALLOWED_BACKWARDS_ROUTE_SEGMENTS = 3;
	
	/**
	 * originOfTripFarAway uses this value twice: fixes must be more accurate than it, and the
	 * origin must be farther than it before a report is sent.
	 */
	private static final double ORIGIN_OF_TRIP_TOO_FAR_AWAY_TRESHOLD = 500;
	
	/**
	 * Default for maxDeviationFromRoute, which a HERMES_EVENT_ROUTE_DEVIATION event can overwrite
	 * at runtime.
	 */
	private static final double MAX_DEVIATION_FROM_ROUTE = 40;
	
	/**
	 * Works out to 40 - 10 = 30.
	 */
	private static final double ALLOWED_DEVIATION_FROM_ROUTE = MAX_DEVIATION_FROM_ROUTE - 10;
	
	static final String LOG_TAG = "Hermes";
	
	/**
	 * -1 means no current event (set by initDataStructures); otherwise it is the position of
	 * currentEvent in tripEventsOfCurrentTrip.
	 */
	private int currentTripEventIndex;
	/**
	 * Set from elapsedRealtime when a trip is selected. originOfTripFarAway sets it to -1, after
	 * which elapsedRealtime minus it always exceeds 60000, so the origin check runs at most once
	 * per trip.
	 */
	private long newTripSelectedAt;

	
	/**
	 * Replaced for each trip. handleNewTrip and destinationReached read index 1 and index size-2,
	 * so a trip needs at least two events.
	 */
	List<HermesTripEvent> tripEventsOfCurrentTrip = new ArrayList<HermesTripEvent>();
	private List<RoutePoint> routePoints = new ArrayList<RoutePoint>();
	/**
	 * Simulation overrides set by setTime; zero means no override in toLocaleTime.
	 */
	private long currentTime = 0;
	private long startTime = 0;
	/**
	 * Null until the first trip is selected; handlers that delegate to it assume it is set.
	 */
	private HermesPolicy policy = null;
	/**
	 * Collects positions and per-event distances; handleNewTrip resets it.
	 */
	final TripObserver tripObserver = new TripObserver();
	HermesCallback callback;
	private long timeOfFirstTripEvent;
	/**
	 * Added to System.currentTimeMillis in toLocaleTime when it is non-zero.
	 */
	private long localClockOffsetToNTPServer;
	private long updateInterval;
	TripEventStorage tripEventStorage = null;
	/**
	 * Volatile, so writes made on the Hermes thread are visible to other threads that call the
	 * getters.
	 */
	volatile HermesTripEvent ted = null;
	private volatile HermesTripEvent tet = null;
	volatile HermesTripEvent currentEvent = null;
	private Long tetApproachingTime = -1L;
	private final IGlobalDataManager manager;
	private final BlockingQueue<HermesEvent> eventQueue;

	/**
	 * Starts at Double.MAX_VALUE, so any real distance compares smaller.
	 */
	Double tedDistance = Double.MAX_VALUE;
	/**
	 * Both timestamps are elapsedRealtime milliseconds, not wall-clock time, so changes to the
	 * system clock do not affect them.
	 */
	private long lastAccuratePosUpdate = SystemClock.elapsedRealtime();
	private long lastInaccuratePosUpdate = SystemClock.elapsedRealtime();
	
	/**
	 * Segment index of the nearest route segment from the previous closestPointOnRoute call.
	 * Because it is reset to -1, the first fix after a reset always counts as a forward move.
	 */
	private int previousIndexOfMinTripPoint = -1;

	/**
	 * Number of consecutive fixes whose nearest segment index dropped. It goes back to 0 on a
	 * forward move and stays unchanged when the index repeats.
	 */
	private int movingBackwardsCounter = 0;

	private long tripSelectedTime = 0;
	/**
	 * Holds up to 50 accuracy values, filled only by handleAccuratePosUpdate.
	 */
	RingBuffer<Float> accuracyBuffer = new RingBuffer<Float>(50);

	/**
	 * Static count of constructed instances, used only in log output.
	 */
	private static int INSTANCE_COUNTER = 0;

	// index of the last trip event the user has been informed about approaching
	private int previousApproachingTripEventIndex = -1;

	/**
	 * Last event reported as approaching; it is only compared in log messages.
	 */
	private HermesTripEvent approachingTripEvent;

    private double maxDeviationFromRoute = MAX_DEVIATION_FROM_ROUTE;

    /**
     * The most recent projection results (capacity 10), which averageOfPreviousDistancesFromRoute
     * reads; initDataStructures recreates it empty.
     */
    private RingBuffer<TwoReturnValues<RoutePoint, Double>> closestPointHistory;

	/**
	 * Rejects any null argument before storing anything, then resets the progress state; policy
	 * and trip events stay unset until a trip is selected.
	 */
	public Hermes(IGlobalDataManager manager, BlockingQueue<HermesEvent> eventQueue, HermesCallback listener) {
		
		if (manager == null || eventQueue == null || listener == null) {
			throw new IllegalArgumentException("Don't give me null parameters!");
		}
		Log.d(LOG_TAG, "HERMES C'tor called at " + System.currentTimeMillis());
		synchronized (this) {
			INSTANCE_COUNTER++;
			Log.d(LOG_TAG, "INSTANCE_COUNTER: " + INSTANCE_COUNTER);
		}
		this.manager = manager;
		this.eventQueue = eventQueue;		
		this.callback = listener;
		initDataStructures();
	}
	
	/**
	 * Reports an approach at most once per event and only moving forward along the trip. For
	 * example, with previousApproachingTripEventIndex 2, an unapproached event at index 4 is
	 * reported and the marker moves to 4; an event at index 3 is then ignored. An event not in the
	 * list has index -1 and is never reported. After a report, the location update rate is
	 * re-evaluated for the current ted.
	 */
	public void approachingTripEventDistance(HermesTripEvent te, double distance) {
		int teIndex = tripEventsOfCurrentTrip.indexOf(te);
		Log.d(LOG_TAG, "PROGRESS called with te: " + te + " distance: " + distance + " teIndex: " + teIndex + " " + previousApproachingTripEventIndex);
		
		if (teIndex > previousApproachingTripEventIndex && !te.isApproached()) {
			te.setApproached(true);
			Log.i(LOG_TAG, "MESSAGE: Approaching in " + distance +"m trip event " +te.toString() + " equal? " + te.equals(approachingTripEvent));
			callback.onResult(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE, te, distance);
			approachingTripEvent = te;
			previousApproachingTripEventIndex = teIndex;
			locationUpdatesIntervalCheck();
		}
	}
	
	/**
	 * Same forward-only, once-per-event rule as the distance variant, but the callback carries an
	 * approach time instead of a distance.
	 */
	public void approachingTripEventTime(HermesTripEvent te, long approachingTime) {
		int teIndex = tripEventsOfCurrentTrip.indexOf(te);
		Log.d(LOG_TAG, "PROGRESS called with te: " + te + " approachingTime: " + approachingTime + " teIndex: " + teIndex + " prev: "+ previousApproachingTripEventIndex);
		if (teIndex > previousApproachingTripEventIndex && !te.isApproached()) {
			te.setApproached(true);
			Log.i(LOG_TAG, "MESSAGE: Approaching in " + approachingTime +"min trip event " +te.toString() + " equal? " + te.equals(approachingTripEvent));
			callback.onResult(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_TIME, te, approachingTime);
			approachingTripEvent = te;
			previousApproachingTripEventIndex = teIndex;
			locationUpdatesIntervalCheck();
		}
	}
	
	/**
	 * Averages the stored distances only once the history is at least half full (10/2 = 5
	 * entries); before that it returns -1 as "not enough data". For example, 6 entries totalling
	 * 180 give 30.
	 */
	private double averageOfPreviousDistancesFromRoute() {
		if (closestPointHistory.size() >= closestPointHistory.getCapacity() / 2) {
			double sumDistances = 0;
			for (TwoReturnValues<RoutePoint, Double> pastResult : closestPointHistory) {
				sumDistances += pastResult.secondValue;
						
			}
			return sumDistances / closestPointHistory.size();
		}
		return -1;
	}

	/**
	 * For each segment AB it projects the position P onto the line, t = AP·AB / |AB|², and clamps
	 * the result to the segment. Example: A(0,0), B(10,0), P(4,3) gives t = 0.4, point (4,0),
	 * distance 3; P(-2,1) gives t = -0.2, so A is used and the distance is √5. Strict < keeps the
	 * earliest segment on ties. With fewer than two route points the loop does not run, and the
	 * result is (0,0) with distance Double.MAX_VALUE.
	 */
	protected TwoReturnValues<RoutePoint, Double> closestPointOnRoute(Odv currentOdv) {
		
		TwoReturnValues<RoutePoint, Double> result = new TwoReturnValues<RoutePoint, Double>();
		double minDistance = Double.MAX_VALUE;
		double ipX=0;
		double ipY=0;
		
		int indexOfMinTripPoint = 0; 
		for (int i = 0; i < routePoints.size()-1; i++) {
			RoutePoint start = routePoints.get(i);
			RoutePoint end = routePoints.get(i+1);

			double APx = currentOdv.getCoordX() - start.x;
			double APy = currentOdv.getCoordY() - start.y;
			double ABx = end.x - start.x;
			double ABy = end.y - start.y;
			double magAB2 = (ABx * ABx + ABy * ABy);
			double ABAPproduct = APx * ABx + APy * ABy;
			double distance;
			// A zero-length segment gives 0/0 = NaN. Every comparison with NaN fails, so the else
			// branch yields NaN coordinates and a NaN distance, and that segment is never chosen.
			double t = ABAPproduct / magAB2;
			
			double x,y;
			if (t < 0) {
				x=start.x;
				y=start.y;
			}
			else if (t > 1) {
				x= end.x;
				y= end.y;
			}
			else  {
				x= start.x + ABx * t;
				y= start.y + ABy * t;
			}
			
			double posx = currentOdv.getCoordX();
			double posy = currentOdv.getCoordY();
			distance = Math.sqrt((posx-x) * (posx-x) + (posy-y)*(posy-y));
					
			if (distance < minDistance) {
				minDistance = distance;
				ipX = x;
				ipY = y;
				indexOfMinTripPoint = i;
			}			
		}
		
		// remember how many points user is reached backwards
		if (indexOfMinTripPoint < previousIndexOfMinTripPoint) 
			movingBackwardsCounter++;
		else if (indexOfMinTripPoint > previousIndexOfMinTripPoint) 
			movingBackwardsCounter = 0;

		// Stored only after the counter update above, so the comparison always uses the previous
		// fix's segment.
		previousIndexOfMinTripPoint = indexOfMinTripPoint;
		
		float posx = (float) currentOdv.getCoordX();
		float posy = (float) currentOdv.getCoordY();
		result.firstValue = new RoutePoint(ipX, ipY);
		result.secondValue = minDistance;
		Route minVector = new Route();
		minVector.addPoint(new RoutePoint(posx, posy));
		minVector.addPoint(new RoutePoint((float)ipX,(float) ipY));
		
		return result;
	}

	protected boolean destinationReached() {
		
		// compares against the second-to-last trip event of the trip
		boolean result = false;
		
		if (currentEvent == null)
			result = false;
		else {
			
			// size-2 needs at least two events, otherwise get throws.
			HermesTripEvent lastReasonable = tripEventsOfCurrentTrip.get(tripEventsOfCurrentTrip.size()-2);
			result = (currentEvent.equals(lastReasonable));
		}
		return result;
	}

	/**
	 * Scans events from start, skipping STARTING_AT, REACHED_DESTINATION and ARRIVE. The first mot
	 * code outside the accepted set forces the public transport policy and stops the scan; a
	 * walking code clears cyclePath. If no event is considered (every event skipped, or start >=
	 * size), both flags stay true and CyclePathPolicy is chosen.
	 */
	protected void determinePolicy(int start)
	{
		boolean privateTransport = true;
		boolean cyclePath = true;
		
		for (int i = start; i < tripEventsOfCurrentTrip.size(); i++) {
			HermesTripEvent te = tripEventsOfCurrentTrip.get(i);
			
			if (te.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT) ||
					te.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION) ||
					te.getTripEvent().getAction().equals(TripEvent.Action.ARRIVE))
				continue;
						
			int mot = te.getTripEvent().getMot();
			// && binds tighter than ||, so this reads mot < 99 || (mot > 102 && mot != 107). For
			// example, 100 and 107 pass, while 98 and 103 fail.
			if (mot < 99 || mot > 102 && mot != 107)
			{
				privateTransport = false;
				cyclePath = false;
				break;
			}
			else if (mot == MeansOfTransport.WALK_IT || mot == MeansOfTransport.WALK_PT) {
				if (privateTransport)
					cyclePath = false;
			}
		}

		Log.d(LOG_TAG, "Private transport mode: " + privateTransport + " cyclePath: " + cyclePath + " #tripEventsOfCurrentTrip " + tripEventsOfCurrentTrip.size());

		HermesPolicy newPolicy;
		if (cyclePath)
			newPolicy = new CyclePathPolicy(this);
		else if (privateTransport)
			newPolicy = new PrivateTransportPolicy(this);
		else
			newPolicy = new PublicTransportPolicy(this, tripEventStorage);

		if (policy != null)
			Log.i(LOG_TAG, "index: " + start + " Changed policy from " + policy.getClass().getSimpleName() + " to " + newPolicy.getClass().getSimpleName());
		else
			Log.i(LOG_TAG, "index: " + start + " Changed policy from null to " + newPolicy.getClass().getSimpleName());

		// On the first call of a trip the new policy is installed directly. The class comparison
		// below then sees equal classes and does nothing more.
		if (this.policy == null) 
			this.policy = newPolicy;

		// A policy of the same class is kept as it is, with its state intact. Only a class change
		// cleans up the old policy before replacing it.
		if (!this.policy.getClass().equals(newPolicy.getClass())){
			// do policy transition.
			policy.cleanup();
			this.policy = newPolicy;
		}
	}

	public RingBuffer<Float> getAccuracyBuffer() {
		return accuracyBuffer;
	}

	public HermesCallback getCallback() {
		return callback;
	}
	public HermesTripEvent getCurrentEvent() {
		return currentEvent;
	}

	public int getCurrentTripEventIndex() {
		return currentTripEventIndex;
	}

	public long getLastAccuratePosUpdate() {
		return lastAccuratePosUpdate;
	}

	public long getLastInaccuratePosUpdate() {
		return lastInaccuratePosUpdate;
	}

	public double getMaxDeviationFromRoute() {
		return maxDeviationFromRoute;
	}

	protected HermesPolicy getPolicy() {
		return policy;
	}

	public int getPreviousIndexOfMinTripPoint() {
		return previousIndexOfMinTripPoint;
	}

	public List<RoutePoint> getRoutePoints() {
		return routePoints;
	}

	public HermesTripEvent getTed() {
		return ted;
	}

	public Double getTedDistance() {
		return tedDistance;
	}

	public HermesTripEvent getTet() {
		return tet;
	}

	public Long getTetApproachingTime() {
		return tetApproachingTime;
	}

	public List<HermesTripEvent> getTripEventsOfCurrentTrip() {
		return tripEventsOfCurrentTrip;
	}

	public TripObserver getTripObserver() {
		return tripObserver;
	}

	public long getTripSelectedTime() {
		return tripSelectedTime;
	}

	public long getUpdateInterval() {
		return updateInterval;
	}

	/**
	 * Plain holder of per-event notification flags, all false initially.
	 */
	public static class TripEventStates {
		public boolean aheadOfRouteInformed = false;
		public boolean approachingInformed = false;
		public boolean delayedInformed = false;
		public boolean speedUpInformed = false;
		public boolean hasMissedVehicleInformed = false;
		public boolean isTooEarlyInformed = false;
		public boolean earlierTripPossible = false;
		public boolean isNotReachableInformed = false;
	}

	/**
	 * Events must carry non-null data, even a timer tick whose handler never reads it; a null
	 * event or null data throws before dispatch.
	 */
	protected void handle(HermesEvent event) {
		
		if (event == null)
			throw new IllegalArgumentException("Event is null.");
		
		if (event.getData() == null)
			throw new IllegalArgumentException("Event has no data set.");
		
		Log.i(LOG_TAG, "_______________________________________" + event.eventTypeName() + "_______________________________________________________________");
		
		long begin = SystemClock.elapsedRealtime();
		
		switch (event.eventType) {
			// timer interrupt
			case HermesEvent.HERMES_EVENT_TIMER_UPDATE:
				handleTimerInterrupt();
				break;
				
			// current position update
			case HermesEvent.HERMES_EVENT_POSITION_UPDATE:
			{
				// Position data is an Object[] of {Odv, Location}. The origin check and the
				// position callback run before the accuracy split, so they see every fix. A fix
				// whose accuracy is exactly 30 counts as accurate.
				Object[] data = (Object[]) event.getData(); 
				Odv odv = (Odv) data[0];
				Location loc = (Location) data[1];
				originOfTripFarAway(odv, loc);
				callback.onResult(HermesListener.MessageHeaders.CURRENT_POSITION_UPDATE, odv, loc);
				
				if (loc.getAccuracy() > MAX_ACCURACY_TRESHOLD)
					handleInaccuratePosUpdate(odv, loc, event.getTime());
				else
					handleAccuratePosUpdate(odv, loc, event.getTime());
				break;
			}
			
			// new trip selected
			case HermesEvent.HERMES_EVENT_NEW_TRIP_SELECTED:
			{
				// New-trip data is an Object[] of {Trip, List<HermesTripEvent>}.
				Object[] data = (Object[]) event.getData(); 
				Trip trip = (Trip) (data[0]);
				List<HermesTripEvent> tripEvents = (List<HermesTripEvent>) data[1];
				handleNewTrip(trip, tripEvents);
				break;
			}
			
			// system clock changed
			case HermesEvent.HERMES_EVENT_SYSTEM_CLOCK_CHANGED:
				handleSystemClockChanged();
				break;
				
			// scheduled runnable
			case HermesEvent.HERMES_EVENT_SCHEDULED_RUNNABLE:
			{
				Runnable runnable = (Runnable) event.getData();
				handleScheduledRunnable(runnable);
				break;
			}
				
			// new current trip event set by user
			case HermesEvent.HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER:
				handleNewCurrentSetByUser((HermesTripEvent) event.getData());
				break;
				
			// trip events changed
			case HermesEvent.HERMES_EVENT_TRIP_EVENT_CHANGED:
				handleTripEventChanged((List<HermesTripEvent>) event.getData());
				break;
				
			// internal update interval changed
			case HermesEvent.HERMES_EVENT_UPDATE_INTERVAL_SET:
				// The data must be a Long; the value is only stored here.
				updateInterval = (Long) event.getData();
				break;
				
			// max deviation set
			case HermesEvent.HERMES_EVENT_ROUTE_DEVIATION:
			{
				// The Float is widened to double when it is stored.
				Float meters = (Float) event.getData();
				Log.i(LOG_TAG, "User adjusted max deviation from " + maxDeviationFromRoute + " to " + meters);
				maxDeviationFromRoute = meters;
			}
			break;
				
		}
		
		Log.d(LOG_TAG, "____________________________ BENCHMARK Hermes#handle took" + (SystemClock.elapsedRealtime()-begin) + "______________________________________");
	}

	/**
	 * The average is computed before the current result is added to the history, so it reflects
	 * past fixes only. Math.max turns the -1 of a short history into maxDeviationFromRoute: with a
	 * maximum of 40, a past average of 25 becomes 40 and 55 stays 55. distGTavg then asks whether
	 * the distance exceeds 1.5 × max(avg, 10), so 60 for an average of 40. These flags only feed
	 * the log line; the decision is left to the policy.
	 */
	protected void handleAccuratePosUpdate(Odv odv, Location loc, long eventTime) {

		long beginBenchmark = SystemClock.elapsedRealtime();
		accuracyBuffer.add(loc.getAccuracy());
		Log.i(LOG_TAG, "Handling accurate position update:  acc/provider" + loc.getAccuracy() + "/" + loc.getProvider() + " " + odv.toString() + " at: " + DateTimeHelper.getTimeStringLong(eventTime));
		setLastAccuratePosUpdate(SystemClock.elapsedRealtime());
		TwoReturnValues<RoutePoint, Double> result = closestPointOnRoute(odv);
		getCallback().onResult(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, result);

		double avgOfPrevDistFromRoute = averageOfPreviousDistancesFromRoute();
		avgOfPrevDistFromRoute = Math.max(avgOfPrevDistFromRoute, maxDeviationFromRoute);
		
		closestPointHistory.add(result);		

		boolean avgGTmaxDev = avgOfPrevDistFromRoute > maxDeviationFromRoute ? true : false;
		boolean distGTavg = (result.secondValue > 1.5 * Math.max(avgOfPrevDistFromRoute, 10)) ? true : false; 
		boolean movedBackwards = (movingBackwardsCounter >= ALLOWED_BACKWARDS_ROUTE_SEGMENTS);
			
		Log.d(LOG_TAG, "mind: " + result.secondValue + " pAVG: " + avgOfPrevDistFromRoute +
				" bwc: " + movingBackwardsCounter + 
				" avgGTmaxDev: " + avgGTmaxDev + " distGTavg: " + distGTavg +
				" mBW: " + movedBackwards + 
				" maxDeviation: " + maxDeviationFromRoute); 
	
		policy.accuratePosUpdate(result, odv, loc);
		
		tripObserver.addCurrentPosition(odv);
		Log.d(LOG_TAG, "BENCHMARK handleAccuratePosUpdate took " + (SystemClock.elapsedRealtime() - beginBenchmark));
	}

	/**
	 * Unlike the accurate path, it records no accuracy, history entry or timestamp and does not
	 * feed tripObserver; it only projects, notifies and delegates.
	 */
	private void handleInaccuratePosUpdate(Odv odv, Location loc, long eventTime) {
		TwoReturnValues<RoutePoint, Double> result = closestPointOnRoute(odv);
		getCallback().onResult(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, result);
		policy.inaccuratePosUpdate(result, odv, loc);
	}
	
	/**
	 * Accepts only forward moves. With no current event, indexOf(null) gives -1, so any listed
	 * event is accepted; an event not in the list gives -1 and is ignored. Unlike newCurrent, it
	 * neither marks the event current nor notifies the callback.
	 */
	private void handleNewCurrentSetByUser(HermesTripEvent tripEvent) {
		int indexOfEvent = tripEventsOfCurrentTrip.indexOf(tripEvent) ;
		int currentIndex = tripEventsOfCurrentTrip.indexOf(currentEvent);
		
		if (indexOfEvent > currentIndex)	{
			currentEvent = tripEvent;
			currentTripEventIndex = indexOfEvent;
			if ( currentTripEventIndex < tripEventsOfCurrentTrip.size()-1) {
				HermesTripEvent event = tripEventsOfCurrentTrip.get(currentTripEventIndex+1);			
			}						
		}
		else {
			Log.i(LOG_TAG, "User selected an tripEvent previous to current one. Ignore.");
		}
	}

	/**
	 * The order matters. The list and storage are replaced first, so the new policy is built on
	 * them. Resetting the progress fields and nulling policy lets determinePolicy(0) install a
	 * fresh policy. The selection time is stamped for originOfTripFarAway, and finally the trip
	 * counts as past when the current time lies after the second-to-last event's time.
	 */
	protected void handleNewTrip(Trip trip, List<HermesTripEvent> events) {

		Log.i(LOG_TAG, "Handling new trip event");
		tripEventsOfCurrentTrip = events;
		tripEventStorage = new TripEventStorage(tripEventsOfCurrentTrip);
		
		routePoints = trip.generateRoutePoints();
		tripSelectedTime = SystemClock.elapsedRealtime();		
		initDataStructures();
		// A new trip starts with a new policy: the one of the old trip is cleaned up and dropped.
		if (policy != null)
			policy.cleanup();
		policy = null;
		determinePolicy(0);

		// new trip selected
		timeOfFirstTripEvent = tripEventsOfCurrentTrip.get(1).getTripEvent().getTime();
		tripObserver.reset();
		callback.onResult(HermesListener.MessageHeaders.NEW_TRIP_SELECTED, tripEventsOfCurrentTrip);

		newTripSelectedAt = SystemClock.elapsedRealtime();
		
		HermesTripEvent last = tripEventsOfCurrentTrip.get(tripEventsOfCurrentTrip.size() - 2);

		// hermesTime includes the NTP offset and any simulated current time, but not the timeWarp
		// that nextTripEventByTime applies.
		if (hermesTime() > last.getTripEvent().getTime())
			callback.onResult(HermesListener.MessageHeaders.PAST_TRIP);
	}
	
	/**
	 * The runnable runs synchronously inside handle, on the thread that consumes the queue.
	 */
	private void handleScheduledRunnable(Runnable runnable) {
		Log.d(LOG_TAG, "Executing a runnable");
		runnable.run();
	}

	private void handleSystemClockChanged() {
		
	}

	/**
	 * Requires a selected trip, since policy is dereferenced.
	 */
	protected void handleTimerInterrupt() {
		
		Log.i(LOG_TAG, "Handling timer interrrupt");
		callback.onResult(HermesListener.MessageHeaders.NO_CURRENT_POSITION);
		policy.matchTripEventToTime();
	}

	/**
	 * Matches events by position, so the new list must be at least as long as the current one. New
	 * times are copied into the existing event objects, so references already held (currentEvent,
	 * ted) see the change. For example, an old time of 10:00 and a new time of 10:03 trigger
	 * setTime and a policy notification. One REALTIME_UPDATE follows all changes. Without a policy
	 * nothing is compared or reported.
	 */
	private void handleTripEventChanged(List<HermesTripEvent> te) {
		
		boolean realtimeUpdate = false;

		if (policy != null) {
			for (int i = 0; i < tripEventsOfCurrentTrip.size(); i++) {

				HermesTripEvent newEvent = te.get(i); 
				HermesTripEvent outDatedEvent =  tripEventsOfCurrentTrip.get(i);

				long newTime = newEvent.getTripEvent().getTime();
				long oldTime = outDatedEvent.getTripEvent().getTime();

				Log.d(LOG_TAG, "#tripEventChanged? new: " + newEvent.getTripEvent() + " current: " + outDatedEvent.getTripEvent() + " newTime: " +  newTime + " oldTime: " + oldTime);

				if (newTime != oldTime) {
					outDatedEvent.getTripEvent().setTime(newTime);
					realtimeUpdate = true;
					policy.tripEventChanged(outDatedEvent);					
				}
			}
		}
		
		if (realtimeUpdate)
			callback.onResult(HermesListener.MessageHeaders.REALTIME_UPDATE);			
	}

	private void handleUpdateIntervalSet(Object data) {
		// Calls gotoSleep only when an accurate fix arrived less than 120 s ago and the interval
		// is positive. For example, a fix 90 s ago and data 30000 give gotoSleep(30000, true).
		boolean sleeping = SystemClock.elapsedRealtime() - lastAccuratePosUpdate < INITPHASE_DURATION_ON_ROUTE;
		Log.d(LOG_TAG, "Update interval going to sleep? " + sleeping);			

		if (sleeping) {
			long updateInterval = (Long) data;
			if (updateInterval > 0)
				getCallback().gotoSleep(updateInterval, true);
		}
	}

	/**
	 * Returns only the "now" part of toLocaleTime.
	 */
	public long hermesTime() {
		TwoReturnValues<Long, Long> result = toLocaleTime();
		return result.firstValue;
	}

	/**
	 * Resets progress tracking only. Policy, trip events, route points, tedDistance,
	 * tetApproachingTime and tripObserver are left unchanged.
	 */
	private void initDataStructures() {
		closestPointHistory = new RingBuffer<TwoReturnValues<RoutePoint, Double>>(10);
		currentEvent = null;
		currentTripEventIndex = -1;
		ted = null;
		setTet(null);
		setLastAccuratePosUpdate(SystemClock.elapsedRealtime());
		setLastInaccuratePosUpdate(SystemClock.elapsedRealtime());
		previousApproachingTripEventIndex = -1;
		previousIndexOfMinTripPoint = -1;
		movingBackwardsCounter = 0;
	}
	
	/**
	 * LOCATION_UPDATES_FINEST is requested while the next event, ted, is a walking or vehicle-entering step.
	 * LOCATION_UPDATES_COMMON is requested otherwise, including when ted or its action is null.
	 */
	protected void locationUpdatesIntervalCheck() {
		
		// The null checks come first, so equals is never called on a missing event or action.
		if (ted == null || ted.getTripEvent().getAction() == null ) 
			callback.requestLocationUpdatesInterval(HermesControl.LOCATION_UPDATES_COMMON);
			
		else if (ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_ARRIVE) || 
				ted.getTripEvent().getAction().equals(TripEvent.Action.WALK_PT) ||
				ted.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			callback.requestLocationUpdatesInterval(HermesControl.LOCATION_UPDATES_FINEST);
		}
		else 
			callback.requestLocationUpdatesInterval(HermesControl.LOCATION_UPDATES_COMMON);	
	}	
	
	/**
	 * Two passes are needed because the cutoff depends on the minimum. The first pass stores each
	 * event's distance and finds the minimum; the second keeps the events within minimum + 5.
	 * Example: distances 120, 80, 83 and 200 give a minimum of 80, and the events at 80 and 83 are
	 * kept. Negative distances are never kept. If every event is skipped, the minimum stays
	 * MAX_VALUE and the result is empty.
	 */
	public List<HermesTripEvent> nearbyTripEvents(Odv currentOdv) {

		int indexOfCurrentTripEvent = currentTripEventIndex;

		// at the beginning, currentEvent point is null and index = -1.
		if (indexOfCurrentTripEvent == -1) {
			// Mapping -1 to 0 means the loop starts at index 1, so the first event is never
			// scored.
			indexOfCurrentTripEvent = 0;
		}

		double distance = 0;
		double minDistance = Double.MAX_VALUE;
		StringBuilder builder = new StringBuilder();
		for (int i = indexOfCurrentTripEvent+1; i < tripEventsOfCurrentTrip.size(); i++) {

			HermesTripEvent event = tripEventsOfCurrentTrip.get(i);
			if (event.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION))
				continue;

			distance = currentOdv.distanceTo(event.getTripEvent().getLocation());
			
			if (distance < minDistance && distance >= 0)
				minDistance = distance;

			event.setDistanceFromCurrentPosition(distance);
			tripObserver.addDistance(i, distance);
		}

		List<HermesTripEvent> result = new ArrayList<HermesTripEvent>();
		for (int i = indexOfCurrentTripEvent+1; i < tripEventsOfCurrentTrip.size(); i++) {

			HermesTripEvent event = tripEventsOfCurrentTrip.get(i);
			if (event.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION))
				continue;

			distance = event.getDistanceFromCurrentPosition();
			
			if ((distance < minDistance + 5) && distance >= 0) {
				result.add(event);
			}
		}
		
		StringBuilder sb = new StringBuilder("Calculated nearbyTripEvents: ");
		for (HermesTripEvent trv : result) {
			sb.append("[" + trv.getTripEvent().toShortString() + " " + trv.getDistanceFromCurrentPosition() + "]");
		}
		Log.i(LOG_TAG, sb.toString());
		
		callback.onResult(HermesListener.MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED, result, currentOdv);
		Log.i(LOG_TAG, builder.toString());
		return result;
	}
	
	/**
	 * Given trip event will be the new current point.
	 * @param te
	 */
	public void newCurrent(HermesTripEvent te) {

		int index = tripEventsOfCurrentTrip.indexOf(te);
		int currentIndex = currentTripEventIndex;
		if (currentIndex == -1)
			currentIndex = 0;

		// The next index is clamped to the last element, so the final event is its own "next"; for
		// an unknown event (index -1) it becomes 0.
		int nextIndex = index+1;
		nextIndex = Math.min(nextIndex, tripEventsOfCurrentTrip.size()-1);
		HermesTripEvent next = tripEventsOfCurrentTrip.get(nextIndex);
		// Every forward offset has the same effect, and offset > 1 also logs that events were
		// skipped. A negative offset, including one for an event not in the list, leaves the
		// current event unchanged, but the destination check and policy re-evaluation still run.
		// Example: current index 2 and te at 5 give offset 3; 5 becomes current and 6 becomes
		// next.
		int offset = index - currentIndex;

		Log.i(LOG_TAG, "PROGRESS: index: " + index + " currentIndex: " + currentIndex + " Offset: " + offset );
		if (offset >= 0) {

			if (offset == 0 ) {

				te.setCurrent(true);
				currentEvent = te;
				currentTripEventIndex = index;
				callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, te, next);
			}
			else if (offset == 1) {
				te.setCurrent(true);
				currentEvent = te;
				currentTripEventIndex = index;
				callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, te, next);
			}
			else if (offset > 1) {
				te.setCurrent(true);
				currentEvent = te;
				currentTripEventIndex = index;
				callback.onResult(HermesListener.MessageHeaders.CURRENT_CALCULATED, te, next);
				Log.i(LOG_TAG,  "weird. It seems, that we skipped some trip events...");
			}
		}		
		
		if (destinationReached())
			callback.onResult(HermesListener.MessageHeaders.DESTINATION_REACHED, te);
		
		// Uses the index from before this update (treated as 0 when unset), so the scan also
		// covers the event that was just left.
		determinePolicy(currentIndex);
	}

	/**
	 * Shifts each event time by timeWarp and picks the future event (offset >= 0) with the
	 * smallest time to go. Strict < keeps the earliest listed event on ties. Example: at 10:00,
	 * events at 9:58, 10:05 and 10:12 give 10:05 with offset 300000 ms. It returns (null,
	 * Long.MAX_VALUE) when nothing lies ahead.
	 */
	public TwoReturnValues<HermesTripEvent, Long> nextTripEventByTime() {
		int indexOfCurrentTripEvent = currentTripEventIndex;

		// at the beginning, currentEvent point is null and index = -1.
		if (indexOfCurrentTripEvent == -1) {
			indexOfCurrentTripEvent = 0;
		}

		TwoReturnValues<Long, Long> localeTimes = toLocaleTime();
		long now = localeTimes.firstValue;
		long timeWarp = localeTimes.secondValue;
		// which is the next trip event, we want to approach.
		HermesTripEvent result = null;

		HermesTripEvent closest = new HermesTripEvent(null);
		long minOffset = Long.MAX_VALUE;
		for (int i = indexOfCurrentTripEvent+1; i < tripEventsOfCurrentTrip.size(); i++) {

			HermesTripEvent event = tripEventsOfCurrentTrip.get(i);
			if (event.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT) ||
					event.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION))
				continue;

			long eventTime = event.getTripEvent().getTime() + timeWarp;

			// min distance among all trip events
			long offset = eventTime - now;

			if (offset >= 0) {
				Log.i(LOG_TAG, "i: " + i + " currentIndex: " + indexOfCurrentTripEvent + " eventTime: " + new Date(eventTime) +" now: " + new Date(now) + " offset: " + offset + " " +event.getTripEvent().toShortString() );

				if (offset < minOffset) {
					minOffset = offset;
					result = event;
				}
			}
		}
		if (result != null) {
			Log.i(LOG_TAG, "Calculated nextTripEventByTime "+  result.getTripEvent().toShortString() + " offset: " + minOffset);
		}
		else 
			Log.i(LOG_TAG, "Calculated nextTripEventByTime: nothing found.");

		return  new TwoReturnValues<HermesTripEvent, Long>(result, minOffset);
	}

	protected void noMatchForVehicle() {
	}

	private void originOfTripFarAway(Odv odv, Location loc) {
		// The check stays armed until a fix more accurate than 500 arrives within 60 s of
		// selection while no event past index 0 is current.
		if ( SystemClock.elapsedRealtime() - newTripSelectedAt < 60000 
				&& currentTripEventIndex < 1 
				&& loc.getAccuracy() < ORIGIN_OF_TRIP_TOO_FAR_AWAY_TRESHOLD) {
			
			// Disarmed before the distance test, so a single qualifying fix ends the check
			// whatever the distance.
			newTripSelectedAt = -1;
			
			// only the first trip event of the trip is checked
			Iterator<HermesTripEvent> iterator = tripEventsOfCurrentTrip.iterator();
			if (iterator.hasNext()) {
				HermesTripEvent tripEvent = iterator.next();
				// Origins whose coordinates are not both positive are skipped without a report.
				if (tripEvent.getTripEvent().getLocation() != null &&
						tripEvent.getTripEvent().getLocation().getCoordX() > 0 &&
						tripEvent.getTripEvent().getLocation().getCoordY() > 0) {
				
					double distance = tripEvent.getTripEvent().getLocation().distanceTo(odv); 
					
					Log.d(LOG_TAG, "TOOFAR: " + distance + " " + tripEvent.getTripEvent().toLongerString());
					
					if (distance > ORIGIN_OF_TRIP_TOO_FAR_AWAY_TRESHOLD) {
						callback.onResult(HermesListener.MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY, distance);
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param recalculationReason one of the RECALCULATION_REASON_* constants
	 * @param event
	 * @param data
	 */
	public void recalculate(int recalculationReason, HermesTripEvent event, Object... data) {

            Log.d(LOG_TAG, "Recalculate: reason: " + recalculationReason + " given #data " + data.length);

            // OFF_ROUTE notifies on every call and ignores event. Every other reason dereferences
            // event and notifies at most once per event through a flag stored on it.
            switch (recalculationReason) {
                case RECALCULATION_REASON_OFF_ROUTE:
                    callback.onResult(HermesListener.MessageHeaders.STATUS_OFF_TRACK, "");
                    break;

                case RECALCULATION_REASON_DELAYED:
                    if (!event.isInformedAboutDelay()) {
                        event.setInformedAboutDelay(true);
                        Log.d(LOG_TAG, "Delay is critical. Informing listeners.");
                        callback.onResult(HermesListener.MessageHeaders.STATUS_DELAYED, true);
                    } else
                        Log.d(LOG_TAG, "Delay has been already propagated for TED: " + event.getTripEvent().toShortString());

                    break;

                case RECALCULATION_REASON_TOO_EARLY:
                    if (!event.informedAboutTooEarly) {
                        event.setInformedAboutTooEarly(true);
                        Log.d(LOG_TAG, "Too early. Informing listeners.");
                        callback.onResult(HermesListener.MessageHeaders.STATUS_TOO_EARLY, "");
                    }
                    break;

                case RECALCULATION_REASON_HAS_MISSED_VEHICLE:
                    if (!event.informedAboutMissedVehicle) {
                        event.setInformedAboutMissedVehicle(true);
                        Log.d(LOG_TAG, "Delay is critical. Informing listeners.");
                        callback.onResult(HermesListener.MessageHeaders.STATUS_HAS_MISSED_VEHICLE, event);
                    }
                    break;
                case RECALCULATION_REASON_NOT_REACHABLE:

                    if (!event.informedAboutNotReachable) {
                        // Counts ENTER_VEHICLE events through tripEventStorage relative to event.
                        // Only a count above 1 produces a notification, but the flag is set either
                        // way, so later calls for the same event stay silent.
                        int futureExitVehicleEvents = tripEventStorage.findNumberOfTripEventsWithAction(TripEvent.Action.ENTER_VEHICLE, event);

                        if (futureExitVehicleEvents > 1) {
                            Log.d(LOG_TAG, "Next trip event not reachable. inform listeners");
                            callback.onResult(HermesListener.MessageHeaders.STATUS_NOT_REACHABLE, event);
                        } else {
                            Log.d(LOG_TAG, "a future trip event not reachable, but we are not interested in.");
                        }
                        event.setInformedAboutNotReachable(true);
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Given recalculationReason is unknown: " + recalculationReason);
            }
        }

	/**
	 * Consumes events one at a time until the thread is interrupted (HermesControl.turnOff).
	 * Exceptions from handle end the thread.
	 */
	@Override
	public void run() {
		while(true) {
			try {
				// Blocks until an event is queued, so events are handled strictly one at a time in
				// queue order.
				HermesEvent nextEvent = eventQueue.take();
				Log.d(LOG_TAG, "EventQueue#take: " + System.currentTimeMillis() + " " + nextEvent + " queue size: " + eventQueue.size());


				long begin = SystemClock.elapsedRealtime();
				Log.d(LOG_TAG, " >>>>>>>>>>>>>>>>>>>>>>>> " + nextEvent.eventTypeName() + " " + DateTimeHelper.getTimeStringLong(begin) + " instancec: " + INSTANCE_COUNTER);
				handle(nextEvent);
				Log.d(LOG_TAG, "BENCHMARK Hermes#run " + nextEvent.eventTypeName() + " " + DateTimeHelper.getTimeStringLong(begin)  + " took: " + (SystemClock.elapsedRealtime()-begin) + " instances: " + INSTANCE_COUNTER);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "-------------------->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> WARNING: Interrupted HERMES thread <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
				// Returning ends the thread, so a stopped Hermes cannot be restarted on the same
				// thread.
				return;
			}
		}
	}

	public void scheduleRunnable(long timestamp, Runnable runnable) {
		callback.scheduleRunnable(timestamp, runnable);
	}

	public void setCallback(HermesCallback callback) {
		this.callback = callback;
	}

	/**
	 * Keeps the index in step with the event; an event not in the list gives -1, the same as the
	 * reset state.
	 */
	protected void setCurrentEvent(HermesTripEvent currentEvent) {
		this.currentEvent = currentEvent;
		currentTripEventIndex = tripEventsOfCurrentTrip.indexOf(currentEvent);
	}

	public void setLastAccuratePosUpdate(long lastAccuratePosUpdate) {
		this.lastAccuratePosUpdate = lastAccuratePosUpdate;
	}

	public void setLastInaccuratePosUpdate(long lastInaccuratePosUpdate) {
		this.lastInaccuratePosUpdate = lastInaccuratePosUpdate;
	}

	/**
	 * Zero disables the offset in toLocaleTime.
	 */
	public void setLocalClockOffsetToNTPServer(long localClockOffsetToNTPServer) {
		Log.d(LOG_TAG, "at " + System.currentTimeMillis() + ": offset clock ==> NTP time " + localClockOffsetToNTPServer);
		this.localClockOffsetToNTPServer = localClockOffsetToNTPServer;		
	}

	protected void setPolicy(HermesPolicy policy) {
		this.policy = policy;
	}

	public void setRoutePoints(List<RoutePoint> routePoints) {
		this.routePoints = routePoints;
	}

	public void setTed(HermesTripEvent ted) {
		this.ted = ted;
	}

	public void setTedDistance(Double tedDistance) {
		this.tedDistance = tedDistance;
	}

	public void setTet(HermesTripEvent tet) {
		this.tet = tet;
	}

	public void setTetApproachingTime(Long tetApproachingTime) {
		this.tetApproachingTime = tetApproachingTime;
	}

	/**
	 * Override time by yourself, for simulation.
	 * @param startTime
	 * @param currentTime
	 */
	public void setTime(long startTime, long currentTime) {
		Log.i(LOG_TAG, "startTime: " + new Date(startTime) + " currentTime: " + new Date(currentTime));
		this.currentTime = currentTime;
		this.startTime = startTime;
	}
	
	/**
	 * Replaces only the list and timeOfFirstTripEvent; storage, route points and policy stay as
	 * they are. The list needs at least two entries.
	 */
	public void setTripEventsOfCurrentTrip(
			List<HermesTripEvent> tripEventsOfCurrentTrip) {
		
		if ( tripEventsOfCurrentTrip == null) 
			throw new IllegalArgumentException("Don't give me a null." );
		this.tripEventsOfCurrentTrip = tripEventsOfCurrentTrip;
		timeOfFirstTripEvent = tripEventsOfCurrentTrip.get(1).getTripEvent().getTime();

	}

	/**
	 * Cleans up the policy and resets progress, but the policy field itself is left in place.
	 */
	public void shutdown() {
		Log.d(LOG_TAG, "HERMES is shutting down...");
		if (policy != null) policy.cleanup();
		initDataStructures();
	}

	/**
	 * The NTP offset is applied first, and a simulated currentTime then overrides the result
	 * entirely. Example: an offset of 1500 gives now + 1500 ms unless currentTime is set.
	 */
	public TwoReturnValues<Long, Long> toLocaleTime() {
		TwoReturnValues<Long, Long> result = new TwoReturnValues<Long, Long>();
		long now = System.currentTimeMillis();
		if (localClockOffsetToNTPServer != 0)
			now = System.currentTimeMillis() + localClockOffsetToNTPServer;
		
		long timeWarp =  0;
		
		if (startTime != 0) 
			timeWarp  = startTime - timeOfFirstTripEvent;				
		
		if (currentTime != 0)
			now = currentTime;
		
		result.firstValue = now;
		result.secondValue = timeWarp;
		return result;
	}

	protected void userInsideCorrectVehicle() {
		callback.requestLocationUpdatesInterval(HermesControl.LOCATION_UPDATES_COARSE);
	}

	protected void userInsideWrongVehicle() {
	}
	
	
	/**
	 * Line and direction come from currentEvent when it is ENTER_VEHICLE, otherwise from ted when
	 * it is EXIT_VEHICLE, so currentEvent must be non-null, and ted must be non-null when the
	 * first test fails. With neither action both stay empty, and only vehicles with empty names
	 * can match. Each vehicle whose quality is strictly above MIN_HIT_MATCH_QUALITY is checked
	 * separately, so one map can trigger several verdicts. The map is always forwarded at the end.
	 */
	public void vehicleInformationReceived(Map<String, VehicleInfo> vehicleInfos) {

		String linename = "";
		String towards = "";

		if (currentEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			linename= currentEvent.getTripEvent().getDisplayLineName();
			towards = currentEvent.getTripEvent().getTowardsText();
		} 
		else if (ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			linename= ted.getTripEvent().getDisplayLineName();
			towards = ted.getTripEvent().getTowardsText();
		}

		for (Map.Entry<String, VehicleInfo> entry : vehicleInfos.entrySet()) {
			VehicleInfo vehicle = entry.getValue();
			if (vehicle.getMatchQuality() > VehicleVerifier.MIN_HIT_MATCH_QUALITY) {
				
				if (linename.equalsIgnoreCase(vehicle.getLineName()) && towards.equalsIgnoreCase(vehicle.getTowards())) {
					Log.d(LOG_TAG, "Great. User has entered the correct vehicle: line " + linename + " towards: " + towards + " quality: " + vehicle.getMatchQuality());
					userInsideCorrectVehicle();
				}
				else {
					Log.d(LOG_TAG, "Damn. User has entered a incorrect vehicle: line " + linename + " towards: " + towards + " quality: " + vehicle.getMatchQuality());
					userInsideWrongVehicle();
				}
			}
			else {
				Log.d(LOG_TAG, "No match for vehicle: line " + linename + " towards: " + towards + " quality: " + vehicle.getMatchQuality());
				noMatchForVehicle();
			}
		}
		callback.onResult(HermesListener.MessageHeaders.NEW_VEHICLE_INFO, vehicleInfos);
	}

	static class CoordRequestListener implements IHttpListener {

		@Override
		public void onAborted(HttpRequest request) {
		}

		@Override
		public void onContentUpdate(HttpRequest request) {
		}

		@Override
		public void onResponseReceived(HttpRequest request) {
		}
	}

}
