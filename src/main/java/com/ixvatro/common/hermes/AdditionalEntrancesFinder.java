/*
 * Looks up entrances and bus points near a location and attaches the ones lying close to the route
 * to a TripEvent. findEntrancesForTripEvent starts an asynchronous CoordRequest filtered to
 * ENTRANCE and BUS_POINT. When the response arrives, CoordRequestListener copies the matches and
 * hands them to setFoundEntrances. That method compares them with the route points given at
 * construction.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdditionalEntrancesFinder  {

	private final List<RoutePoint> routePoints; 
	private static final String LOG_TAG = "AdditionalEntranceFinder"; 
	
	public AdditionalEntrancesFinder(List<RoutePoint> routePoints){
		this.routePoints = routePoints;
	}
	
	public void findEntrancesForTripEvent(Odv location, TripEvent attachTo){
		CoordRequest coordRequest = new CoordRequest(location,300, new CoordRequestListener(routePoints, attachTo), null);
		coordRequest.addFilter("ENTRANCE");
		coordRequest.addFilter("BUS_POINT");
		coordRequest.setLiveListener(new LiveUpdateListener() {
			@Override
			public void onContentUpdate(Object source, Object newContent) {
			}
		});
		coordRequest.start();
	}
	
	/**
	 * Checks the route point at the event's index and up to two before it. For index 5 it checks
	 * 5, 4 and 3; for index 1 it checks 1 and 0, then stops at -1. A match closer than 20 to a
	 * checked point is added as a copy, but only when the event location differs from that point
	 * in both x and y. A match near several checked points is added once for each.
	 */
	protected void setFoundEntrances(List<Odv> result, TripEvent tripEvent) {
		Log.d(LOG_TAG, "tripEvent: "+tripEvent.toLongerString());
		for (Odv odv : result) {
			Log.d(LOG_TAG, "result: "+odv.toString());
		}
		
		int tripEventRouteIndex = tripEvent.getRoutePointIndex();
		/*
		 * We look at up to three route points and attach every odv that lies close to one of them
		 */
		for (int i=0; i<3 ; i++){
			// we look at routepoints with smaller indices than the tripEventRouteIndex
			if (i>0) tripEventRouteIndex--;
			if (tripEventRouteIndex<0)
				break;
			RoutePoint rp = routePoints.get(tripEventRouteIndex);
			for (Odv odv : result) {
				double distance = odv.distanceTo((float)rp.getX(),(float) rp.getY());
				if (distance < 20){
					if (tripEvent.getLocation().getCoordX() != rp.getX() && tripEvent.getLocation().getCoordY() != rp.getY()){
						tripEvent.addEntrance(odv.copy());
						Log.d(LOG_TAG, "Added, index,distance "+tripEventRouteIndex+" "+distance+" "+odv.toString());
					}
				} else{
					Log.d(LOG_TAG, "index,distance "+tripEventRouteIndex+" "+distance+" "+odv.toString());
				}
			}
		}
	}
	
	
	class CoordRequestListener implements IHttpListener {
		
		private final List<RoutePoint> routePoints;
		private final TripEvent tripEvent;
		
		CoordRequestListener(List<RoutePoint> routePoints, TripEvent tripEvent){
			this.routePoints = routePoints;
			this.tripEvent = tripEvent;
		}
		
		@Override
		public void onAborted(HttpRequest request) {}

		@Override
		public void onContentUpdate(HttpRequest request) {}
		
		@Override
		public void onResponseReceived(HttpRequest request) {
			// Starts empty, so setFoundEntrances still runs, with no matches, when the request is
			// not a CoordRequest.
			List<Odv> result = new ArrayList<Odv>();
			if (request instanceof CoordRequest){
				CoordRequest coordRequest = (CoordRequest)request;
				Iterator<Odv> iter = coordRequest.getFoundMatches().iterator();
				while (iter.hasNext()) {
					result.add(iter.next().copy());
				}
			}
			setFoundEntrances(result, tripEvent);
		}
	}
}
