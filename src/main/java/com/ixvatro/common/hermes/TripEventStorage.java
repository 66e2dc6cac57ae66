package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

/**
 * Lookups over the trip's event list by position and action; results depend on the list order.
 */
public class TripEventStorage {

	List<HermesTripEvent> tripEvents;
	
	public TripEventStorage(List<HermesTripEvent> tripEvents) {
		this.tripEvents = tripEvents;
	}

	/**
	 * Liefert das erste TripEvent mit der uebergebenen Aktion zurueck
	 * @param action
	 * @return TripEvent oder null
	 */
	public HermesTripEvent findFirstWithAction(TripEvent.Action action) {
		for (HermesTripEvent tripEvent : tripEvents) {
			if (tripEvent.getTripEvent().getAction() == action) {
				return tripEvent;
			}
		}
		
		return null;
	}

	public HermesTripEvent findNextWithAction(TripEvent.Action action, HermesTripEvent fromEvent) {
		// If fromEvent is not in the list, indexOf gives -1 and get(-1) throws.
		int index = tripEvents.indexOf(fromEvent);
		for (int i=index;i<tripEvents.size();i++) {
			HermesTripEvent hte = tripEvents.get(i);
			if (hte.getTripEvent().getAction() == action) {
				return hte;
			}
		}
		
		return null;
		
	}

	public int findNumberOfTripEventsWithAction (TripEvent.Action action, HermesTripEvent fromEvent ) {
		
		int result = 0;
		
		int index = tripEvents.indexOf(fromEvent);
		
		for (int i =index; i<tripEvents.size();i++) {
			HermesTripEvent hte = tripEvents.get(i);
			if (hte.getTripEvent().getAction().equals(action)) {
				result ++;
			}
		}
		return result;
	}
	
	/**
	 * Liefert das TripEvent mit der uebergebenen Aktion vor dem uebergebenen Event zurueck.
	 * @param action
	 * @param fromEvent
	 * @return
	 */
	public HermesTripEvent findPreviousWithAction(TripEvent.Action action, HermesTripEvent fromEvent) {
		int index = tripEvents.indexOf(fromEvent);
		// Starts at fromEvent itself, so it is returned when it has the action; not found gives
		// index -1 and null.
		for (int i=index;i>=0;i--) {
			HermesTripEvent tripEvent = tripEvents.get(i);
			if (tripEvent.getTripEvent().getAction().equals(action)) {
				return tripEvent;
			}

		}
		return null;
	}

	/**
	 * Liefert das Event direkt nach dem uebergebenen TripEvent zurueck
	 * @param tripEvent
	 * @return
	 */
	public HermesTripEvent next(HermesTripEvent tripEvent) {
		int index = tripEvents.indexOf(tripEvent);
		if (index < tripEvents.size()-1) {
			return tripEvents.get(index+1);
		}
		return null;
	}
	
	/**
	 * Liefert das Event direkt vor dem uebergebenen Event zurueck
	 * @param tripEvent
	 * @return
	 */
	public HermesTripEvent previous(HermesTripEvent tripEvent) {
		int index = tripEvents.indexOf(tripEvent);
		if (index > 0) {
			return tripEvents.get(index-1);
		}
		return null;
	}	
}
