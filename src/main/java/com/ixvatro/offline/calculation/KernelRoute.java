package com.ixvatro.offline.calculation;

import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Odv;

import java.util.ArrayList;

/**
 * Ordered list of partial routes; the first gives the route's departure, the last its arrival.
 */
public class KernelRoute {
	public static int RATING_CRITERIA_DURATION = 100;
	public static int RATING_CRITERIA_INTERCHANGES = 1;
	
	private boolean isReadyForPresentation = false;
	private final ArrayList partialRoutes = new ArrayList();
	
	
	/**
	 * Appends at the end, so legs must be added in travel order for the first and last leg lookups
	 * to hold.
	 */
	public void addPartialRoute(KernelPartialRoute pr) {
		partialRoutes.add(pr);
	}

	public void addPartialRoute(KernelPartialRoute pr, int index) {
		partialRoutes.add(index, pr);
	}
		
	public void addPartialRoute(Odv origin, long departureStamp, Line line, Odv destination, long arrivalStamp) {
		KernelPartialRoute pr = new KernelPartialRoute();
		pr.origin = origin;
		pr.departureStamp = departureStamp;
		pr.line = line;
		pr.destination = destination;
		pr.arrivalStamp = arrivalStamp;
		
		partialRoutes.add(pr);
	}
	
	
	/**
	 * Compares two routes to determine which one should be selected from a set
	 * of routes spanning a given departure range. First criterion is the departure time, 
	 * the second one the arrival time of the route. If both are equal, the more detailed
	 * comparison compareGeneral() is used.
	 * @param other other kernel route to compare to
	 * @return comparison result
	 */
	public int compareForSearchByArrival(KernelRoute other) {
		// Expects both routes to have at least one partial route; an empty list throws on get(0).
		// A positive result means this route is preferred.
		int result = 0;
		
		KernelPartialRoute pr = (KernelPartialRoute)partialRoutes.get(0);
		KernelPartialRoute prOther = (KernelPartialRoute)other.partialRoutes.get(0);
		
		//Criterion 1: prefer later departure
		
		long lDiff = pr.departureStamp - prOther.departureStamp;
		
		if (lDiff != 0) {
			// The millisecond difference is cast to int and can overflow when the two stamps lie
			// more than about 24 days apart, flipping the sign.
			result = (int) lDiff;
		} else {
			//Criterion 2: prefer earlier arrival
			
			pr = (KernelPartialRoute) partialRoutes.get(partialRoutes.size() - 1);
			prOther = (KernelPartialRoute) other.partialRoutes.get(other.partialRoutes.size() - 1);
			
			lDiff = prOther.arrivalStamp - pr.arrivalStamp;
			if (lDiff != 0) {
				result = (int)lDiff;
			} else {
				//Last Criterion: Use compareGeneral
				result = compareGeneral(other);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Compares two routes to determine which one should be selected from a set
	 * of routes spanning a given arrival range. First criterion is the arrival time, 
	 * the second one the departure time of the route. If both are equal, the more detailed
	 * comparison compareGeneral() is used.
	 * @param other other kernel route to compare to
	 * @return comparison result
	 */
	public int compareForSearchByDeparture(KernelRoute other) {
		int result = 0;
		
		KernelPartialRoute pr = (KernelPartialRoute) partialRoutes.get(partialRoutes.size() - 1);
		KernelPartialRoute prOther = (KernelPartialRoute)other.partialRoutes.get(other.partialRoutes.size() - 1);
		
		//Criterion 1: prefer earlier arrival
		
		long lDiff = prOther.arrivalStamp - pr.arrivalStamp;
		
		if (lDiff != 0) {
			result = (int)lDiff;
		} else {
			//Criterion 2: prefer later departure
			
			pr = (KernelPartialRoute) partialRoutes.get(0);
			prOther = (KernelPartialRoute)other.partialRoutes.get(0);
			
			lDiff = pr.departureStamp - prOther.departureStamp;
			
			if (lDiff != 0) {
				result = (int) lDiff;
			} else {
				//Last Criterion: Use compareGeneral
				result = compareGeneral(other);
			}
		}
		
		return result;
	}
	
	
	/**
	 * More detailed comparison criteria used when departure and arrival times are equal.
	 * Preferred criteria:
	 * - fewer interchanges
	 * - longer total time of the partial routes
	 * - less time on foot
	 * @param other other kernel route to compare to 
	 * @return comparison result
	 */
	protected int compareGeneral(KernelRoute other) {
		// Positive when this route is preferred; criteria run in order and a later one counts only
		// on a tie in all earlier ones.
		int result = 0;
		
		//Criterion 1: less interchanges
		
		int iDiff = other.partialRoutes.size() - partialRoutes.size();
		if (iDiff == 0) {
			
			//Criterion 2: longer total time of the partial routes
			
			iDiff = getVehicleTime() - other.getVehicleTime();
			if (iDiff != 0) {
				result = iDiff;
			} else {
				
				//Criterion 3: less time on foot
				
				iDiff = other.getITTime() - getITTime();
				if (iDiff != 0) {
					result = iDiff;
				}
			}
		} else {
			result = iDiff;
		}
		
		return result;
	}


	/**
	 * Returns -1 when there are no partial routes, so getDuration is 0 for an empty route.
	 */
	public long getArrivalStamp() {
		long arrivalStamp = -1;
		
		if (partialRoutes.size() > 0) {
			KernelPartialRoute pr = (KernelPartialRoute)partialRoutes.get(partialRoutes.size() - 1);
			arrivalStamp = pr.arrivalStamp;
		} 
		
		return arrivalStamp;
	}
	
	public long getDepartureStamp() {
		long departureStamp = -1;
		
		if (partialRoutes.size() > 0) {
			KernelPartialRoute pr = (KernelPartialRoute)partialRoutes.get(0);
			departureStamp = pr.departureStamp;
		} 
		
		return departureStamp;
	}
	
	
	public long getDuration() {
		return (getArrivalStamp() - getDepartureStamp());
	}
	
	
	/**
	 * Duration by foot of a kernel route in minutes
	 * @return time in minutes
	 */
	public int getITTime() {
		int itTime = 0;
		
		for (int i = 0; i < getPartialRouteCount(); i++) {
			KernelPartialRoute pr = getPartialRoute(i);
			if (pr.line == null) {
				// Only legs without a line count as on foot; whole minutes per leg, for example
				// 150000 ms adds 2.
				itTime += (pr.arrivalStamp - pr.departureStamp)/60000;
			}
		}
		
		return itTime;
	}
	
	
	public KernelPartialRoute getLastPartialRoute() {
		return (partialRoutes.size() == 0) ? null : getPartialRoute(getPartialRouteCount() - 1);
	}
	
	public KernelPartialRoute getPartialRoute(int index) {
		return ((index >= 0) && (index < partialRoutes.size())) ? (KernelPartialRoute)partialRoutes.get(index) : null;
	}
	
	public int getPartialRouteCount() {
		return partialRoutes.size();
	}
	
	
	/**
	 * Total duration of all partial routes of a kernel route in minutes
	 * @return time in minutes
	 */
	public int getVehicleTime() {
		int iWaiting = 0;
		
		for (int i = 0; i < getPartialRouteCount(); i++) {
			KernelPartialRoute pr = getPartialRoute(i);
			
			// Sums every leg, including legs on foot, truncating each to whole minutes, so 90 s +
			// 90 s gives 2, not 3.
			iWaiting += (pr.arrivalStamp - pr.departureStamp)/60000;
		}
		
		return iWaiting;
	}
	

	public boolean isReadyForPresentation() {
		return isReadyForPresentation;
	}
	
	public void removePartialRoute(int index) {
		partialRoutes.remove(index);
	}
	
	public void setReadyForPresentation(boolean isReadyForPresentation) {
		this.isReadyForPresentation = isReadyForPresentation;
	}
	
	
	public String toString() {
		DataManager dataMgr = DataManager.getInstance();
				
		String depTime = dataMgr.getDate(getDepartureStamp()) + " " + dataMgr.getTime(getDepartureStamp());
		String arrTime = dataMgr.getDate(getArrivalStamp()) + " " + dataMgr.getTime(getArrivalStamp());
		
		// The printed count is the number of partial routes, not interchanges in the strict sense.
		return depTime + " - " + arrTime + " (" + getPartialRouteCount() + " interchanges)";
	}
}
