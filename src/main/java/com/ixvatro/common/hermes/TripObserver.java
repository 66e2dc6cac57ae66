package com.ixvatro.common.hermes;

import android.os.SystemClock;

import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MeansOfTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For usage:<br>
 * first check if user is approaching trip event (don't forget to add
 * current and historical distances):<br>
 * <code>if(tripObserver.isApproaching(indexOfTripEvent)) {
 *   // some action
 * }</code><br>
 * then check if trip is reachable<br>
 * <code>if(tripObserver.isTripEventReachable(double distance, long timeToTripEvent) {<br>
 * // some action
 * }</code>
 */
public class TripObserver {
	
	public static final double SNAPPING_RADIUS_OF_TRIP_EVENT = 60.;
	public static final double SNAPPING_RADIUS_TRIP_EVENT_WALK = 20;
	public static final Double APPROACHING_RADIUS_OF_TRIP_EVENT = 100.;
	private static final String LOG_TAG = "TripObserver";
	/**
	 * Two minutes in milliseconds; older entries are dropped when a newer position is added.
	 */
	private static final long LOCATION_HISTORY_LENGTH = 120000;
	public static final double APPROACHING_RADIUS_OF_TRIP_EVENT_WALK = 40.;
	/**
	 * Used only as a divisor in isTripEventReachable, so a required speed below 20 m/s counts as
	 * reachable.
	 */
	private static final double VEHICLE_SPEED = 2 * 5;
	public static final double APPROACHING_RADIUS_OF_TRIP_EVENT_CYCLING = 200.;
	public static final double SNAPPING_RADIUS_OF_TRIP_EVENT_CYCLING = 100.;
	/**
	 * Keyed by trip event index; each list holds at most the 20 latest distances, oldest first.
	 */
	Map<Integer, List<Double>> eventsDistances = new TreeMap<Integer,List<Double>>();
	List<TwoReturnValues<Long, Odv>> locationHistory = new CopyOnWriteArrayList<TwoReturnValues<Long,Odv>>();
	
	private double recentAvg;
	private double recentAvgHist;
	private double stdVar;

	/**
	 * Adds a positions with a timestamp in milliseconds since boot, ideally {@link SystemClock#elapsedRealtime()}.
	 * @param timestamp The timestamp in milliseconds.
	 * @param pos The position.
	 */
	public void addCurrentPosition(long timestamp,Odv pos) {
		TwoReturnValues<Long, Odv> trv = new TwoReturnValues<Long, Odv>();
		trv.firstValue = timestamp;
		trv.secondValue = pos;
		locationHistory.add(trv);
		// A single entry has nothing to age out, so the pruning is skipped.
		if(locationHistory.size() == 1) return;
			
		// The copy-on-write list lets elements be removed while iterating, since the loop walks a
		// snapshot.
		for(TwoReturnValues<Long, Odv> element : locationHistory) {
			long time = element.firstValue;
			if(timestamp - time > LOCATION_HISTORY_LENGTH ) locationHistory.remove(element);		
		}
		
		while(locationHistory.size() > 50 ) locationHistory.remove(0);
	}
	
	/**
	 * Adds a position with the current timestamp
	 * @param pos The position.
	 */
	public void addCurrentPosition(Odv pos) {
		addCurrentPosition(SystemClock.elapsedRealtime(),pos);
	}
	
	public void addDistance(int eventIndex, double dist) {
		List<Double> distances = eventsDistances.get(eventIndex);
		if(distances == null) {
			distances = new ArrayList<Double>();
			eventsDistances.put(eventIndex,distances);
		}
		distances.add(dist);
		if(distances.size() > 20) {
			distances.remove(0);
		}
	}
	
	public double approachingRadiusWalk(int eventIndex) {
		return determineRadius(eventIndex, APPROACHING_RADIUS_OF_TRIP_EVENT_WALK, APPROACHING_RADIUS_OF_TRIP_EVENT);
	}
	public double snappingRadiusWalk(int eventIndex) {
		return determineRadius(eventIndex,SNAPPING_RADIUS_TRIP_EVENT_WALK,SNAPPING_RADIUS_OF_TRIP_EVENT);
	}
	
	private double determineRadius(int eventIndex, double walkRadius,double defaultRadius) {
		double retVal = defaultRadius;
		if(isApproaching(eventIndex)) retVal = walkRadius;
		return retVal;
	}
	
	public double getApproachingRadius(HermesTripEvent ted) {
		double retVal = APPROACHING_RADIUS_OF_TRIP_EVENT.doubleValue();
		// Modes 99 and 100 use the walking radius and 107 the cycling radius; exiting mode 1
		// doubles the default to 200 and mode 4 raises it to 150.
		if(ted.getTripEvent().getMot() == MeansOfTransport.WALK_PT || (ted.getTripEvent().getMot() == MeansOfTransport.WALK_IT)) retVal = APPROACHING_RADIUS_OF_TRIP_EVENT_WALK;
		else if(ted.getTripEvent().getMot() == MeansOfTransport.BIKE) retVal = APPROACHING_RADIUS_OF_TRIP_EVENT_CYCLING;
		else if(ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE) && ted.getTripEvent().getMot() == 1) retVal = 2 * APPROACHING_RADIUS_OF_TRIP_EVENT.doubleValue();
		else if(ted.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE) && ted.getTripEvent().getMot() == 4) retVal = 1.5 * APPROACHING_RADIUS_OF_TRIP_EVENT.doubleValue();
		return retVal;
	}

	public List<Double> getDistancesOfEvent(int indexOfTripEvent) {
		return eventsDistances.get(indexOfTripEvent);
	}

	public double getRecentAvg() {
		return recentAvg;
	}

	public double getRecentAvgHist() {
		return recentAvgHist;
	}

	public double getSnappingRadius(HermesTripEvent ted) {
		double retVal = SNAPPING_RADIUS_OF_TRIP_EVENT;
		if(ted.getTripEvent().getMot() == MeansOfTransport.WALK_PT || (ted.getTripEvent().getMot() == MeansOfTransport.WALK_IT)) retVal = SNAPPING_RADIUS_TRIP_EVENT_WALK;
		else if(ted.getTripEvent().getMot() == MeansOfTransport.BIKE) retVal = SNAPPING_RADIUS_OF_TRIP_EVENT_CYCLING;
		return retVal;
	}

	public double getStdVar() {
		return stdVar;
	}

	public Odv interpolateCurrentPosition() {
		return interpolateCurrentPosition(SystemClock.elapsedRealtime());
	}
	
	/**
	 * Interpolates all positions and returns the position at the given time.
	 * @param timestamp The timestamp in milliseconds.
	 * @return The interpolated position or <b>null</b> if {@link #locationHistory} is empty
	 */
	public Odv interpolateCurrentPosition(long timestamp) {
		Odv retVal = null;
		
		if(locationHistory.isEmpty()) return retVal;
		else if(locationHistory.size() == 1) return locationHistory.get(0).secondValue;
		
		// interpolate..		
		retVal = new Odv();
		
		double sX = 0;
		double sY = 0;
		
		// The summed step differences telescope to last minus first, so only the end points affect
		// the velocity.
		for(int i =0; i < locationHistory.size();i++) {
			TwoReturnValues<Long, Odv> cur = locationHistory.get(i);
			TwoReturnValues<Long, Odv> next = null;
			
			if(i<locationHistory.size()-1) next = locationHistory.get(i+1);
				
			if(next != null) {				
				sX = sX + next.secondValue.getCoordX() - cur.secondValue.getCoordX();
				sY = sY + next.secondValue.getCoordY() - cur.secondValue.getCoordY();					
			}
			
		}
		
		TwoReturnValues<Long, Odv> first = locationHistory.get(0);
		TwoReturnValues<Long, Odv> last = locationHistory.get(locationHistory.size()-1);
		
		
		// Equal first and last timestamps make this zero, and the division then yields infinite or
		// NaN coordinates.
		double deltaT = last.firstValue - first.firstValue;
		
		// average velocity over the whole history
		double vX = sX/deltaT;
		double vY = sY/deltaT;
		
		// Extrapolates from the newest entry at the average velocity; a timestamp before it moves
		// the result backwards.
		deltaT = timestamp - last.firstValue;
		
		// pos = oldPos + v * deltaT
		sX = vX * deltaT;
		sY = vY * deltaT;
		retVal.setCoordX(last.secondValue.getCoordX() + sX);
		retVal.setCoordY(last.secondValue.getCoordY() + sY);		
		
		return retVal;
	}
	
	public boolean isApproaching(int eventIndex) {
		List<Double> distances = eventsDistances.get(eventIndex);
		if(distances == null) {
			Log.d(LOG_TAG, "weird: no distances for eventIndex: " + eventIndex);
			return false;
		}

		// Needs a full window of 20 samples, so each half holds 10 and the averages divide by 10.
		if(distances.size() < 20) {
			Log.d(LOG_TAG, "Not enough elements to perform calculation. Returning false.");
			return false;
		}

		double avg=0;
		double avgHist=0;
		int middle = distances.size()/2;
				
		// The first half is the older history and the second half the recent distances, e.g. 20
		// samples give indices 0..9 and 10..19.
		for(int i = 0; i < distances.size();i++) {
			double cur = distances.get(i);
			if(i < middle) avgHist+=cur;
			else avg+=cur;
		}	
		

		avg /= middle;
		avgHist /= middle;
		
		double stdVar = 0;

		for(int i = middle; i < distances.size();i++) {
			double cur = distances.get(i) - avg;
			stdVar = stdVar + cur*(distances.get(i) - avg);
		}
		
		// Spread of the recent half around its own mean; an almost constant distance (spread at
		// most 1.5) never counts as approaching.
		stdVar = stdVar/(middle);
		stdVar = Math.sqrt(stdVar);
		this.stdVar = stdVar;
		
		// Normalising makes both averages sum to 1, e.g. 90 and 110 become 0.45 and 0.55, so the
		// test works at any distance.
		double norm = avg+avgHist;
		
		avg /= norm;
		avgHist /= norm;
		
		recentAvg = avg;
		recentAvgHist = avgHist;
		
		// Approaching when the recent average is at least about 10% below the older one, e.g. 0.45
		// * 1.1 = 0.495 <= 0.55.
		boolean approaching = 1.1 * avg <= avgHist && stdVar > 1.5;
		
		Log.d(LOG_TAG, "approaching: " + approaching + " eventIndex: " + eventIndex + " avg: " + avg + " avgHist: " + avgHist + " stdVar: " + stdVar + "  " + Arrays.toString(distances.toArray(new Double[0])));
		
		return 1.1 * avg <= avgHist && stdVar > 1.5;

	}
	
	/**
	 * Calculates if the user can reach the trip event in time under the assumption that he gets on the vehicle.
	 * @param tripEventDistance The distance in meters to the trip event
	 * @param timeToTripEvent The time in milliseconds until the trip event
	 * @return True if the trip event is reachable.
	 */
	public boolean isTripEventReachable(Double tripEventDistance, long timeToTripEvent) {
		// required speed is m per second
		double requiredSpeed = Math.abs(tripEventDistance.doubleValue() / (timeToTripEvent/1000.));
		double res =  requiredSpeed / VEHICLE_SPEED;
		
		Log.d(LOG_TAG, "reachable: " + (res < 2) + " requiredSpeed: " + requiredSpeed + " available speed: " + VEHICLE_SPEED + " distance: " + tripEventDistance + " secs: " + (timeToTripEvent/1000.));
				
		return res < 2;
	}
	
	public void reset() {
		eventsDistances.clear();
		locationHistory.clear();
	}

	

}
