/*
 * Turns a Trip into an ordered list of TripEvent objects, and holds each event's time, place,
 * line, means of transport and display helpers. generateFromTrip goes through the partial trips in
 * order and chooses a branch from each one's means of transport. It builds top-level events that
 * addEvent links into a predecessor/successor chain. Detail steps (turn instructions, passed
 * stops, indoor instructions) hang under a parent event as child events, with their own chain. A
 * running routePointIndex, advanced by each partial trip's route point count, ties events to
 * positions in the whole trip's route. A static list of mot codes, read from AppConfig when the
 * class loads, decides which line name is shown.
 */
package com.ixvatro.efa.basic;

import android.util.Log;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.content.MeansOfTransport;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One step of a trip. Most fields start at -1, null or empty in the no-arg constructor and are
 * filled by setters, mainly from generateFromTrip.
 */
public final class TripEvent implements Cloneable {
	/**
	 * Event kinds. directionString2Action maps turn-instruction strings onto some of them,
	 * generateFromTrip picks the others, and isTurnInstruction groups nine of them.
	 */
	public static enum Action {
		CONNECTION_INFO_97, CONNECTION_INFO_98, CYCLING, CYCLING_ARRIVE, DRIVING , ENTER_VEHICLE, EXIT_VEHICLE, GOTO, INDOOR_NAVIGATION_ARRIVAL, INDOOR_NAVIGATION_DEPARTURE, LEFT, NO_ACTION, PASS_THROUGH_STOP, PLAIN_TEXT, REACHED_DESTINATION, RIGHT, SHARP_LEFT, SHARP_RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT, STARTING_AT, STRAIGHT, TRAVERSE_CROSSING, UNKNOWN_TURN_DIRECTION, UNKNOWN_TURN_INSTRUCTION, WALK, WALK_ARRIVE, WALK_PT, WALK_U_TURN, ARRIVE, PARK, FOLLOW;
	}
	private static final String LOG_TAG="TripEvent";
	
	/**
	 * Mot codes for which getDisplayLineName returns the short line name instead of the long one.
	 * It is filled once in the static block and is never null after that.
	 */
	protected static ArrayList<Integer> forceShortLineNameForMOTs = null;
	static {
		forceShortLineNameForMOTs = new ArrayList<Integer>();	
		// Each entry must parse as an integer, or Integer.parseInt throws NumberFormatException
		// during class initialisation. A null array leaves the list empty, so every mot shows the
		// long name.
		String[] s = AppConfig.getInstance().TripEvents_ForceShortLineNameForMOTs;
		if(s!=null){
			for(String aS : s) {
				forceShortLineNameForMOTs.add(Integer.parseInt(aS));			
			}
		}	
	}
	
	/**
	 * Appends to the flat list and links the new event both ways with the current last element, so
	 * the list also works as a doubly linked chain. The first event of an empty list gets no
	 * predecessor.
	 */
	protected static void addEvent(List<TripEvent> events, TripEvent event) {
		if (events.size()>0) {
			TripEvent predecessor = events.get(events.size()-1);
			event.setPredecessor(predecessor);
			predecessor.setSuccessor(event);			
		}
		events.add(event);
	}
	
	/**
	 * Turns each turn instruction of pt into a child event of parentEvent, chains the children to
	 * each other, and gives each a time from the running distance. It then appends an ARRIVE child
	 * at pt's destination. That ARRIVE child gets a predecessor link but no parent, time or
	 * partial trip index.
	 */
	protected static float addTurnInstructions(TripEvent parentEvent, PartialTrip pt, int partialTripIndex, float walkingSpeed, int routePointIndex) {
		float distance = 0;
		TripEvent pred = null;
		for (int j=0; j<pt.getTurnInstructions().size(); j++) {
			TurnInstruction ti = pt.getTurnInstructions().get(j);
			distance += ti.getDistance();
			// An unrecognised direction string throws IllegalArgumentException, which propagates
			// out of generateFromTrip.
			TripEvent childEvent = new TripEvent(directionString2Action(ti.getAction()));
			childEvent.setParentEvent(parentEvent);
			if (pred!=null) {
				childEvent.setPredecessor(pred);
				pred.setSuccessor(childEvent);
			}
			// The offset is the running total of distance up to and including this instruction
			// divided by the speed. Example: 300 m at 0.00125 m/ms gives 240000 ms after departure.
			float teTimeF = distance/walkingSpeed;
			// longValue drops the fractional milliseconds, so 240000.7 becomes 240000.
			long teTime = pt.getDepartureStamp()+new Float(teTimeF).longValue();						
			childEvent.setTime(teTime);
			childEvent.setMot(pt.getMot());
			// Each child holds only its own leg's distance, truncated to whole metres: 12.7
			// becomes 12.
			childEvent.setDistance((int) ti.getDistance());
			if (ti.getAttributes()!=null) childEvent.getAttributes().putAll(ti.getAttributes());
			// Only instructions with a positive x coordinate get a location. The others keep the
			// empty Odv that the constructor creates.
			if (ti.getX()>0) {
				Odv location = new Odv();
				location.setCoords(ti.getX(), ti.getY());
				if (ti.getLocationName()!=null) location.setName(ti.getLocationName());
				childEvent.setLocation(location);
				// The loop does not break, so the last route point within 1 m of the instruction
				// wins. The search covers this partial trip's own points, and the stored index is
				// made trip-wide by adding routePointIndex.
				for (int l=0; l<pt.getRoute().getNumRoutePoints(); l++) {
					RoutePoint rp = pt.getRoute().getPoint(l);
					if (location.distanceTo((float) rp.x, (float) rp.y)<1) {
						childEvent.setRoutePointIndex(l+routePointIndex);
					}
				}
			}
			parentEvent.getChildEvents().add(childEvent);
			pred = childEvent;
			childEvent.setPartialTripIndex(partialTripIndex);
		}
		TripEvent finalChildEvent = new TripEvent(TripEvent.Action.ARRIVE);
		finalChildEvent.setPredecessor(pred);
		finalChildEvent.setLocation(pt.getDestination());
		parentEvent.getChildEvents().add(finalChildEvent);
		// This returns the sum of the distances over all instructions.
		return distance; 
	}
	
	
	/**
	 * Matches case-insensitively. Null or empty gives UNKNOWN_TURN_DIRECTION, "U_TURN" gives
	 * WALK_U_TURN, and "slight_left" gives SLIGHT_LEFT. Any string not listed throws.
	 */
	private static Action directionString2Action(String direction) {
		Action action = null;		
		if (direction==null || direction.length()==0)
			action=TripEvent.Action.UNKNOWN_TURN_DIRECTION;
		else {		
			if (direction.equalsIgnoreCase("UNKNOWN_TURN_DIRECTION") || direction.equalsIgnoreCase("UNKNOWN")) {
				action=TripEvent.Action.UNKNOWN_TURN_DIRECTION;
			} else if (direction.equalsIgnoreCase("STRAIGHT")) {
				action=TripEvent.Action.STRAIGHT;
			} else if (direction.equalsIgnoreCase("LEFT")) {
				action=TripEvent.Action.LEFT;
			} else if (direction.equalsIgnoreCase("SLIGHT_LEFT")) {
				action=TripEvent.Action.SLIGHT_LEFT;
			} else if (direction.equalsIgnoreCase("SHARP_LEFT")) {
				action=TripEvent.Action.SHARP_LEFT;
			} else if (direction.equalsIgnoreCase("RIGHT")) {
				action=TripEvent.Action.RIGHT;
			} else if (direction.equalsIgnoreCase("SLIGHT_RIGHT")) {
				action=TripEvent.Action.SLIGHT_RIGHT;
			} else if (direction.equalsIgnoreCase("SHARP_RIGHT")) {
				action=TripEvent.Action.SHARP_RIGHT;			
			} else if (direction.equalsIgnoreCase("U_TURN")) {
				action=TripEvent.Action.WALK_U_TURN;							
			} else if (direction.equalsIgnoreCase("CYCLING")) {
				action=TripEvent.Action.CYCLING;
			} else if (direction.equalsIgnoreCase("CYCLING_ARRIVE")) {
				action=TripEvent.Action.CYCLING_ARRIVE;
			} else if (direction.equalsIgnoreCase("PASS_THROUGH_STOP")) {
				action=TripEvent.Action.PASS_THROUGH_STOP;
			} else if (direction.equalsIgnoreCase("PLAIN_TEXT")) {
				action=TripEvent.Action.PLAIN_TEXT;
			} else if (direction.equalsIgnoreCase("TRAVERSE_CROSSING")) {
				action=TripEvent.Action.TRAVERSE_CROSSING;
			} else if (direction.equalsIgnoreCase("FOLLOW")) {
				action=TripEvent.Action.FOLLOW;
			}	else {
				throw new IllegalArgumentException("What shall I do with that weird direction: "+direction+"?");
			}
		}		
		return action;
	}
	
	/**
	 * The result always starts with STARTING_AT at the trip origin with route point index 0, and
	 * always ends with REACHED_DESTINATION carrying the total route point count. When
	 * generateHermesStuff is true, more events get times, mot and line data, and individual-mode
	 * legs also get a WALK_ARRIVE event.
	 */
	public static List<TripEvent> generateFromTrip(Trip trip, boolean generateHermesStuff) {				
		List<TripEvent> result = new ArrayList<TripEvent>();
		int routePointIndex = 0;
		TripEvent te = new TripEvent(trip.getOrigin(), TripEvent.Action.STARTING_AT);
		te.setRoutePointIndex(routePointIndex);
		addEvent(result, te);
		// Branch order for each partial trip: WALK_PT with named origin and destination, other
		// WALK_PT, individual modes, KEEP_SITTING, ASSURED_CONNECT, and otherwise a vehicle leg.
		for (int i=0; i<trip.getPartialTripCount(); i++) {
			PartialTrip prevPt = null;
			if (i>0) {
				prevPt = trip.getPartialTrip(i-1);
			}
			PartialTrip pt = trip.getPartialTrip(i);
			PartialTrip nextPt = null;
			if (i<trip.getPartialTripCount()-1) {
				nextPt = trip.getPartialTrip(i+1);
			}
			
			if (pt.getMot()==MeansOfTransport.WALK_PT && pt.getOrigin().getName()!=null && pt.getDestination().getName()!=null) { // Traverse-GoTo to another Stop
				TripEvent te1;
				if (nextPt!=null) {
					// A walk that starts and ends at the same-named station, not at the trip
					// start. If the next leg also starts at that name, no event is made. The
					// continue also skips the routePointIndex increase at the bottom of the loop.
					if (pt.getOrigin().getName().equals(pt.getDestination().getName()) && prevPt!=null) { // goto-walk starts and ends on same station
						if (pt.getDestination().getName().equals(nextPt.getOrigin().getName())) {
							continue;
						}
						// setLocation on the next line replaces the location passed to the
						// constructor; both are nextPt's origin here.
						te1 = new TripEvent(nextPt.getOrigin(), TripEvent.Action.WALK);
						te1.setLocation(nextPt.getOrigin());
						te1.setMot(pt.getMot());
						te1.setPartialTripIndex(i);
						if (generateHermesStuff) {
							te1.setTime(nextPt.getDepartureStamp());
						}
					} else {																	 
						// Walk to a different stop: the location becomes pt's destination, and the
						// event's mot is WALK_IT rather than pt's mot.
						te1 = new TripEvent(nextPt.getOrigin(), TripEvent.Action.WALK);
						te1.setLocation(pt.getDestination());
						te1.setMot(MeansOfTransport.WALK_IT);
						te1.setPartialTripIndex(i);
						if (generateHermesStuff) {
							te1.setTime(nextPt.getDepartureStamp());
						}
					}					
				} else {
					// Last partial trip: the walk event sits at pt's destination and is timed with
					// pt's own departure.
					te1 = new TripEvent(pt.getDestination(), TripEvent.Action.WALK);
					te1.setLocation(pt.getDestination());
					te1.setMot(pt.getMot());
					te1.setPartialTripIndex(i);
					if (generateHermesStuff) {
						te1.setTime(pt.getDepartureStamp());
					}
				}		
				// Example: 600 m of instructions over 480000 ms gives 0.00125 m/ms, logged as 4.5
				// km/h. With zero total distance the float division yields 0, or NaN when the
				// duration is also 0, and the check at the addTurnInstructions call then skips the
				// child events.
				long walkDuration = pt.getArrivalStamp()-pt.getDepartureStamp();
				
				float totalDistance=0;
				for (TurnInstruction ti : pt.getTurnInstructions()) {
					totalDistance+=ti.getDistance();
				}				
				float walkingSpeed = totalDistance/walkDuration; // m/ms
				
				Log.d(LOG_TAG, "Calculated walking speed: "+walkingSpeed+" [m/ms]"+" "+(3600.0f*walkingSpeed)+" [km/h]");
			
				// Duration is set only when both stamps are positive; otherwise it stays -1 from
				// the constructor.
				if (pt.getArrivalStamp() > 0 && pt.getDepartureStamp() > 0) {
					te1.setDuration(pt.getArrivalStamp() - pt.getDepartureStamp());
				}	
				
				
				if (pt.getTurnInstructions().size()>0 && walkingSpeed>0) {
					addTurnInstructions(te1, pt, i, walkingSpeed, routePointIndex);
				}																									
				// The walk event points at the first route point of this partial trip.
				te1.setRoutePointIndex(routePointIndex);
				te1.setPartialTripIndex(i);
				// In Hermes mode the event is added only with a non-null location, and its time is
				// overwritten with pt's departure. isHermesEvent false lets the three-argument
				// generateFromTrip drop it.
				if (generateHermesStuff) {
					if(te1.getLocation() != null){
						te1.setTime(pt.getDepartureStamp());
						te1.setMot(pt.getMot());
						te1.setHermesEvent(false);
						addEvent(result, te1);	        
					}
				} else {
					te1.setHermesEvent(false);
					addEvent(result, te1);					
				}
			}			
			else if (pt.getMot()==MeansOfTransport.WALK_PT) { // Traverse-Segment
				// A WALK_PT leg without both names: skipped at either end of the trip, or when the
				// next origin has the same name as the previous destination. As above, continue
				// skips the routePointIndex increase.
				if (nextPt==null || prevPt==null || nextPt.getOrigin().getName().equals(prevPt.getDestination().getName())) {
					continue; // no traverse needed
				}
				TripEvent te1 = new TripEvent(nextPt.getOrigin(), TripEvent.Action.WALK);
				te1.setLocation(nextPt.getOrigin());
				te1.setMot(pt.getMot());					
				te1.setHermesEvent(false);
				te1.setPartialTripIndex(i);
				if (generateHermesStuff) {
					te1.setTime(nextPt.getDepartureStamp());
				}
				if (pt.getArrivalStamp() > 0 && pt.getDepartureStamp() > 0) {
					te1.setDuration(pt.getArrivalStamp() - pt.getDepartureStamp());
				}						
				te1.setRoutePointIndex(routePointIndex);
				te1.setPartialTripIndex(i);
				if (generateHermesStuff) {
					// In Hermes mode, a departure stamp of -1 replaces the time set above with the
					// previous leg's arrival.
					if(pt.getDepartureStamp()==-1 && prevPt!=null) {
						te1.setTime(prevPt.getArrivalStamp());
					}
					te1.setMot(pt.getMot());
					addEvent(result, te1);
				} else {
					addEvent(result, te1);
				}
			}
			
			
			else if (pt.getMot()==MeansOfTransport.WALK_IT || pt.getMot()==MeansOfTransport.PARK_BIKE || pt.getMot()==MeansOfTransport.CARRY_BIKE
					 || pt.getMot()==MeansOfTransport.PARK_RIDE || pt.getMot()==MeansOfTransport.CAR || pt.getMot()==MeansOfTransport.BIKE) { // walk within the trip
				
				// Individual-mode leg (walk, park and ride, car, bike, park bike, carry bike). It
				// makes one event at a copy of the destination, with an action chosen by mode, and
				// computes the speed as in the WALK_PT branch.
				long walkDuration = pt.getArrivalStamp()-pt.getDepartureStamp();
				
				float totalDistance=0;
				for (TurnInstruction ti : pt.getTurnInstructions()) {
					totalDistance+=ti.getDistance();
				}				
				float walkingSpeed = totalDistance/walkDuration; // m/ms
				
				Log.d(LOG_TAG, "Calculated walking speed: "+walkingSpeed+" [m/ms]"+" "+(3600.0f*walkingSpeed)+" [km/h]");
				TripEvent te1;				
				// PARK_BIKE, CARRY_BIKE and BIKE all fall through to CYCLING.
				if (pt.getMot() == MeansOfTransport.WALK_IT) {
					te1=  new TripEvent(pt.getDestination().copy(), TripEvent.Action.WALK); // copy to prevent all events getting same instance of destination
				} else if (pt.getMot()==MeansOfTransport.PARK_RIDE) {
					te1=  new TripEvent(pt.getDestination().copy(), TripEvent.Action.PARK);
				} else if (pt.getMot()==MeansOfTransport.CAR) {
					te1=  new TripEvent(pt.getDestination().copy(), TripEvent.Action.DRIVING); 
				} else {										
					te1=  new TripEvent(pt.getDestination().copy(), TripEvent.Action.CYCLING); 
				}											
				te1.setMot(pt.getMot());				
				// The sum of all instruction distances, truncated to whole metres.
				te1.setDistance((int) totalDistance);			
				if (pt.getArrivalStamp() > 0 && pt.getDepartureStamp() > 0) {
					te1.setDuration(pt.getArrivalStamp() - pt.getDepartureStamp());
				}		
				te1.setNotes(pt.getNotes());
				te1.setReports(pt.getReports());
				te1.setPartialTripIndex(i);
				
				// In Hermes mode the event's location becomes pt's origin itself, not a copy,
				// replacing the destination copy.
				if(generateHermesStuff){
					te1.setTime(pt.getDepartureStamp());
					te1.setLocation(pt.getOrigin());
				}														
				
				// Child times use the speed computed above, starting from pt's departure stamp.
				if (pt.getTurnInstructions().size()>0) {
					addTurnInstructions(te1, pt, i, walkingSpeed, routePointIndex);
				}
				// Index at the end of this leg's points: routePointIndex 40 plus 25 points gives
				// 65.
				if (pt.getRoute()!=null) te1.setRoutePointIndex(pt.getRoute().getNumRoutePoints()+routePointIndex);
				// The second route point of the leg, which onThisRoadSide compares against. It is
				// only set when the route has more than two points.
				if (pt.getRoute()!=null && pt.getRoute().getNumRoutePoints()>2) {
					te1.setNextRoutePoint(pt.getRoute().getPoint(1));
				}
				addEvent(result, te1);	
				// Only in Hermes mode: an extra event marks arrival at the destination, timed with
				// pt's arrival.
				if(generateHermesStuff){
					TripEvent walkArrive = new TripEvent(pt.getDestination(), TripEvent.Action.WALK_ARRIVE);
					walkArrive.setMot(pt.getMot());
					walkArrive.setTime(pt.getArrivalStamp());	
					walkArrive.setPartialTripIndex(i);
					addEvent(result, walkArrive);
				}

			} 
			
			else if (pt.getMot()==MeansOfTransport.KEEP_SITTING) {
				// KEEP_SITTING: the traveller stays on board, so a single CONNECTION_INFO_97 at
				// pt's origin, timed at arrival, carries the next leg's line data. nextPt must be
				// non-null here, or a NullPointerException follows.
				TripEvent te1 = new TripEvent(Action.CONNECTION_INFO_97);
				te1.setTime(pt.getArrivalStamp());
				te1.setLocation(pt.getOrigin());
				te1.setLineName(nextPt.getLineName());
				te1.setLongLineName(nextPt.getLongLineName());
				te1.setTowardsText(nextPt.getTowardsText());				
				te1.setMot(nextPt.getMot());
				te1.setNotes(nextPt.getNotes());
				te1.setReports(nextPt.getReports());
				addEvent(result, te1);
				// Setting the index after addEvent is harmless, because addEvent only links
				// events.
				te1.setPartialTripIndex(i);
			}
			else if (pt.getMot()==MeansOfTransport.ASSURED_CONNECT) {
				// ASSURED_CONNECT gives a CONNECTION_INFO_98 at the destination, with no time or
				// mot.
				TripEvent te1 = new TripEvent(Action.CONNECTION_INFO_98);
				te1.setLocation(pt.getDestination());
				addEvent(result, te1);
				te1.setPartialTripIndex(i);
			} else { // probably PT instructions between arriving and departure	
				// The guard and the loop both use the origin's indoor instructions. The indoor
				// event has action NO_ACTION and no partial trip index.
				if(pt.getOrigin().getIndoorInstruction().size()>0){					
					TripEvent indoorEvent = new TripEvent();
					indoorEvent.setMot(MeansOfTransport.WALK_IT);
					// Each indoor instruction becomes an INDOOR_NAVIGATION_DEPARTURE child whose
					// additionalText is the instruction's action string. The predecessor is found
					// at index j-1, which works because children are added in order.
					for (int j=0; j<pt.getOrigin().getIndoorInstruction().size(); j++) {
						TurnInstruction ti = pt.getOrigin().getIndoorInstruction().get(j);
						TripEvent childEvent = new TripEvent();
						childEvent.setParentEvent(indoorEvent);
						childEvent.setMot(MeansOfTransport.WALK_IT);
						childEvent.setAction(Action.INDOOR_NAVIGATION_DEPARTURE);
						childEvent.setAdditionalText(ti.getAction());
						childEvent.setDistance((int) ti.getDistance());
						childEvent.setImageURL(ti.getImageURL());
						if (j>0) {
							TripEvent pred = indoorEvent.getChildEvents().get(j-1);
							childEvent.setPredecessor(pred);
							pred.setSuccessor(childEvent);
						}						
						indoorEvent.getChildEvents().add(childEvent);
						childEvent.setPartialTripIndex(i);
					}			
					addEvent(result, indoorEvent);
				}				
				TripEvent te1;				
				
				// After a KEEP_SITTING leg no ENTER_VEHICLE is made; the earlier
				// CONNECTION_INFO_97 takes its place.
				if(prevPt!=null && (prevPt!=null && prevPt.getMot()==MeansOfTransport.KEEP_SITTING)) {} //Create no EnterVehicle-Event during Change-Information
				else {				
					te1 = new TripEvent(pt.getOrigin(), TripEvent.Action.ENTER_VEHICLE);
					te1.setTime(pt.getDepartureStamp());
					te1.setPlannedTime(pt.getPlannedDepartureStamp());
					te1.setRealtimeMonitored(pt.isRealtimeMonitored());
					// The tickets are added into the event's own final list rather than sharing
					// pt's list object.
					if (pt.getTickets().size()>0) {
						te1.getTickets().addAll(pt.getTickets());						
					}				
					te1.setLineName(pt.getLineName());
					te1.setLongLineName(pt.getLongLineName());
					te1.setLineID(pt.getLineID());
					te1.setMot(pt.getMot());
					// Mot codes 96 and above replace both line names with the translation of
					// "Mot_" plus the code, for example key "Mot_99".
					if(te1.getMot()>=96){
						te1.setLineName(I18n.get("Mot_" + te1.getMot()));
						te1.setLongLineName(I18n.get("Mot_" + te1.getMot()));
					}
					te1.setTowardsText(pt.getTowardsText());
					te1.setNotes(pt.getNotes());
					te1.setReports(pt.getReports());
					te1.setBookingInfo(pt.getBookingInfo());
					te1.setRoutePointIndex(routePointIndex);									
					
					// The configured customizer can add attributes before the event joins the
					// list.
					AppConfig.getInstance().Trips_Customizer.addSpecialAttributes(te1);					
					
					addEvent(result, te1);
					// The departures are copied into a new list owned by the event, together with
					// the stamp of the request that produced them.
					if(pt.getNextRealtimeDepartures()!=null){
						te1.setNextRealtimeDepartures(new ArrayList<Long>());
						for(int j=0; j<pt.getNextRealtimeDepartures().size(); j++) {
							te1.getNextRealtimeDepartures().add(pt.getNextRealtimeDepartures().get(j));
						}
						te1.setNextRealtimeDeparturesRequestStamp(pt.getNextRealtimeDeparturesRequestStamp());
					}
					te1.setPartialTripIndex(i);				
				}
				
				// Passed stops become PASS_THROUGH_STOP children of whatever event was added last,
				// which is the ENTER_VEHICLE when one was created in this iteration.
				if (pt.getPassedStops().size()>0) {
					TripEvent parent = result.get(result.size()-1);
					// The delay is taken only when both times are set. Example: planned 10:00 and
					// actual 10:03 give 180000 ms, which is added to the planned time of each stop
					// without realtime.
					long parentDelay = 0;
					if (parent.getPlannedTime()>0 && parent.getTime()>0) {
						parentDelay = parent.getTime() - parent.getPlannedTime();
					}
					TripEvent pred = null;
					for (int j=0; j<pt.getPassedStops().size(); j++) {
						Odv stop = pt.getPassedStops().get(j);
						// The first stop is skipped if it equals the origin, and the last is
						// skipped if it equals the destination, so neither appears twice.
						if (j!=0 || stop.equalsForEFA(pt.getOrigin())==false) { // unless origin is added to passed stops
							if (j!=pt.getPassedStops().size()-1 || stop.equalsForEFA(pt.getDestination())==false) { // unless dest is mentioned also in passedStops
								boolean hasRealtime = stop.getRealTime()!=-1;
								TripEvent te2 = new TripEvent(TripEvent.Action.PASS_THROUGH_STOP);
								te2.setParentEvent(parent);
								te2.setLocation(stop);
								te2.setPlannedTime(stop.getPlannedTime());
								te2.setRealtimeMonitored(hasRealtime);
								if (hasRealtime) {
									te2.setTime(stop.getRealTime());
								} else {
									// With a "DelayOnly" display type, stops without realtime keep
									// time -1.
									if (AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly")==false) { // we cannot adapt to delays if they are not displayed
										te2.setTime(stop.getPlannedTime()+parentDelay); // take delay from event before
									}
								}						
								te2.setPartialTripIndex(i);
								if (generateHermesStuff) {
									te2.setMot(pt.getMot());
									te2.setLineID(pt.getLineID());
									te2.setLineName(pt.getLineName());
									te2.setLongLineName(pt.getLongLineName());
								}
								if (pred!=null) {
									te2.setPredecessor(pred);
									pred.setSuccessor(te2);
								}						
								parent.getChildEvents().add(te2);		
								pred = te2;
							}
						}
					}
				}			
				
				// No EXIT_VEHICLE when the next leg is KEEP_SITTING; the ride continues.
				if (nextPt==null || (nextPt!=null && nextPt.getMot()!=MeansOfTransport.KEEP_SITTING)) {//Create no ExitVehicle-Event during Change-Information					
					TripEvent te2 = new TripEvent(pt.getDestination(), TripEvent.Action.EXIT_VEHICLE);
					te2.setTime(pt.getArrivalStamp());
					te2.setPlannedTime(pt.getPlannedArrivalStamp());
					te2.setRealtimeMonitored(pt.isRealtimeMonitored());
					te2.setLocation(pt.getDestination());			
					te2.setPartialTripIndex(i);
					if (generateHermesStuff) {
						te2.setMot(pt.getMot());
						te2.setLineName(pt.getLineName());
						te2.setLongLineName(pt.getLongLineName());
						te2.setLineID(pt.getLineID());
						// In Hermes mode an empty long line name falls back to the translated mot
						// name, and an empty towards text falls back to the destination name.
						if(te2.getLongLineName() == null || te2.getLongLineName().length() ==0){		
							te2.setLineName(I18n.get("Mot_" + te2.getMot()));
							te2.setLongLineName(I18n.get("Mot_" + te2.getMot()));
						}
						te2.setTowardsText(pt.getTowardsText());				
						if(te2.getTowardsText() == null || te2.getTowardsText().length()==0){				
							te2.setTowardsText(pt.getDestination().getName());
						}
					}			
					// Index at the end of this leg's points, as in the individual-mode branch.
					if(pt.getRoute()!=null) te2.setRoutePointIndex(pt.getRoute().getNumRoutePoints()+routePointIndex);
					addEvent(result, te2);
										
					// A transfer WALK is added when the next leg's mot is below 96 and the full
					// names differ. Its route point index is the start of this leg, because
					// routePointIndex is only advanced at the bottom of the loop.
					if (nextPt!=null && nextPt.getMot()<96) {
						if (pt.getDestination().getFullName().equals(nextPt.getOrigin().getFullName())==false) { // add walk event, if changing trips requires walking
							te1 = new TripEvent(pt.getDestination(), TripEvent.Action.WALK);
							te1.setLocation(nextPt.getOrigin());
							te1.setRoutePointIndex(routePointIndex);
							addEvent(result, te1);
							te1.setPartialTripIndex(i);
							if (generateHermesStuff) {
								te1.setMot(pt.getMot());
								te1.setTime(pt.getArrivalStamp());
								te1.setLineName(pt.getLineName());
								te1.setLongLineName(pt.getLongLineName());
								te1.setLineID(pt.getLineID());
								if(te1.getLongLineName() == null || te1.getLongLineName().length() ==0){		
									te1.setLineName(I18n.get("Mot_" + te1.getMot()));
									te1.setLongLineName(I18n.get("Mot_" + te1.getMot()));
								}
								te1.setTowardsText(pt.getTowardsText());				
								if(te1.getTowardsText() == null || te1.getTowardsText().length()==0){				
									te1.setTowardsText(pt.getDestination().getName());
								}
							}
						}
					} 
				}										
				// Arrival indoor instructions become PLAIN_TEXT children under an
				// INDOOR_NAVIGATION_ARRIVAL event, chained the same way as the departure ones.
				if (pt.getDestination().getIndoorInstruction().size()>0) {
					TripEvent indoorEvent = new TripEvent(TripEvent.Action.INDOOR_NAVIGATION_ARRIVAL);
					indoorEvent.setMot(MeansOfTransport.WALK_IT);					
					for (int j=0; j<pt.getDestination().getIndoorInstruction().size(); j++) {
						TurnInstruction ti = pt.getDestination().getIndoorInstruction().get(j);
						TripEvent childEvent = new TripEvent();
						childEvent.setParentEvent(indoorEvent);						
						childEvent.setMot(MeansOfTransport.WALK_IT);
						childEvent.setAction(Action.PLAIN_TEXT);
						childEvent.setAdditionalText(ti.getAction());
						childEvent.setDistance((int) ti.getDistance());
						childEvent.setImageURL(ti.getImageURL());
						if (j>0) {
							TripEvent pred = indoorEvent.getChildEvents().get(j-1);
							childEvent.setPredecessor(pred);
							pred.setSuccessor(childEvent);
						}						
						childEvent.setPartialTripIndex(i);
						indoorEvent.getChildEvents().add(childEvent);
					}
					indoorEvent.setPartialTripIndex(i);
					// Added with result.add, not addEvent, so this event gets no predecessor link.
					// The next addEvent call still sets it as the new event's predecessor.
					result.add(indoorEvent);
				}			
			}
			// Advances the trip-wide offset so the next leg's indices continue from here. Legs
			// without a route add nothing.
			if(pt.getRoute()!=null){
				routePointIndex += pt.getRoute().getNumRoutePoints();
			}
		}
		
		// The final event's index equals the total number of route points counted over the loop.
		TripEvent te1 = new TripEvent(TripEvent.Action.REACHED_DESTINATION);
		te1.setRoutePointIndex(routePointIndex);
		addEvent(result, te1);			
	       // Hermes mode only adds logging; both paths return the same list.
	       if(generateHermesStuff){
	    	   for(TripEvent tripEvent : result){
	    		   com.ixvatro.common.hermes.Log.d(LOG_TAG, "generatedTripEvent: "+tripEvent);
	    	   }
	    	   com.ixvatro.common.hermes.Log.d(LOG_TAG, "#of TripEvents " + result.size());
	    	   return result;	
	       }			
			return result;			
	}
	
	/**
	 * Filters out events whose isHermesEvent is false. In this class only the WALK_PT branches set
	 * it to false, so exactly those walk events are removed.
	 */
	public static List<TripEvent> generateFromTrip(Trip trip, boolean generateHermesStuff, boolean removeNonHermesEvents) {
		List<TripEvent> result = generateFromTrip(trip, generateHermesStuff);
		
		if(removeNonHermesEvents){
			Iterator<TripEvent> iter = result.iterator();
			
			while(iter.hasNext()){
				TripEvent tripEvent = iter.next();
				if(tripEvent.isHermesEvent == false){
					com.ixvatro.common.hermes.Log.d(LOG_TAG, "No HERMES event. Removing it.");
					iter.remove();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Package-private. -1 marks events not tied to a partial trip, such as STARTING_AT and
	 * REACHED_DESTINATION.
	 */
	int partialTripIndex = -1;

	private Action action;
	private String additionalText;
	private BookingInfo bookingInfo;
	private final ArrayList<TripEvent> childEvents;
	/**
	 * One formatter per instance, used only by infoLine, giving hours and minutes in the default
	 * time zone.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("HH:mm");
	private long duration;
	private final HashMap<String, String> attributes;	
	private int distance;
	private String imageURL;
	private boolean isHermesEvent;
	private boolean isRealtimeMonitored;
	private String lineID;
	private String lineName;
	private Odv location;
	private String longLineName;
	private int mot;
	
	private ArrayList<Long> nextRealtimeDepartures;
	private long nextRealtimeDeparturesRequestStamp;
	private RoutePoint nextRoutePoint;
	private ArrayList<Note> notes;
	private TripEvent parentEvent;
	private long plannedTime;	
	private TripEvent predecessor;
	private ArrayList<Report> reports;
	private int routePointIndex;
	private TripEvent successor;
	private final ArrayList<Ticket> tickets;
	private long time;	
	private String towardsText;
	
	/**
	 * Filled only through addEntrance and read by getEntrances and toString. As a HashSet, it
	 * depends on Odv's equals and hashCode to drop duplicates.
	 */
	private final Set<Odv> entrances;

	/**
	 * Sets every field explicitly. -1 means unset for times, duration, indices and mot. location
	 * starts as an empty Odv rather than null, and longLineName and towardsText start as "".
	 */
	public TripEvent() {
		partialTripIndex = -1;
		additionalText = null;
		bookingInfo = null; 
		childEvents = new ArrayList<TripEvent>();
		duration = -1;
		attributes = new HashMap<String, String>();
		imageURL = null;
		isHermesEvent = true;
		isRealtimeMonitored = false;
		lineID = null;
		mot = -1;
		nextRealtimeDepartures = null;
		nextRealtimeDeparturesRequestStamp = -1;
		nextRoutePoint = null;
		notes = null;
		parentEvent = null;
		plannedTime = -1;
		predecessor = null;
		reports = null;
		routePointIndex = -1;
		successor = null;
		tickets = new ArrayList<Ticket>();
		time = -1;
		location = new Odv();		
		longLineName = "";
		towardsText = "";
		action = Action.NO_ACTION;			
		entrances = new HashSet<Odv>(0);
	}

	public TripEvent(Action action) {
		this();
		this.action = action;
	}

	public TripEvent(Odv location, Action action) {
		this(action);
		this.location = location;		
	}
	
	public void addEntrance(Odv odv){
		entrances.add(odv);
	}
	
    /**
     * Shallow copy. The final collections (children, attributes, tickets, entrances), the notes
     * and reports lists and the parent, predecessor and successor links are shared with the
     * original; only location is replaced.
     */
    @Override
    public TripEvent clone() {
        try {
            TripEvent clone = (TripEvent)super.clone();
            if(location!=null) clone.location = location.copy(); // no deep clone, only clone location to make sure that is is a new instance
            return clone;
        } catch (CloneNotSupportedException e) {
            // Not reached in practice, since the class implements Cloneable and Object.clone only
            // throws when it does not.
            throw new Error("Cloning of TripEvent failed.");
        }
    }
	
	/**
	 * Compares only action, longLineName, location, mot, plannedTime, time and towardsText. Events
	 * that differ only in line name, distance, children or links count as equal. hashCode uses the
	 * same fields, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TripEvent other = (TripEvent) obj;
		if (action != other.action)
			return false;
		if (longLineName == null) {
			if (other.longLineName != null)
				return false;
		} else if (!longLineName.equals(other.longLineName))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (mot != other.mot)
			return false;
		if (plannedTime != other.plannedTime)
			return false;
		if (time != other.time)
			return false;
		if (towardsText == null) {
			if (other.towardsText != null)
				return false;
		} else if (!towardsText.equals(other.towardsText))
			return false;
		return true;
	}
	
	/**
	 * Below 1000 m it gives exact metres, for example "850 m". From 1000 m it gives whole
	 * kilometres rounded down with the "About" and "Kilometers" translations: 2750 gives 2 km.
	 */
	public String formattedDistance() {
		StringBuilder s = new StringBuilder();		
		int kms = distance / 1000;
		int meters = distance % 1000;
		if(kms > 0){
			s.append(I18n.get("About")).append(" ").append(kms).append(" ").append(I18n.get("Kilometers"));
		}
		else{
			s.append(meters).append(" ").append("m");
		}
		return s.toString();
	}
	
	public TripEvent.Action getAction() {
		return action;
	}

	public String getActionName() {
		return action.name();
	}
	
	/**
	 * Looks up the key "TripAction." plus the action name, for example "TripAction.WALK". It
	 * returns "" only when action was set to null.
	 */
	public String getActionText() {
		String result = "";
		if(action!=null){
			result = I18n.get("TripAction." + getActionName());
		}
		return result;
	}
	
	/**
	 * Same as above but the key includes the mot, for example "TripAction.5.ENTER_VEHICLE" for mot
	 * 5.
	 */
	public String getActionText(int mot) {
		String result = "";
		if(action!=null){
			result = I18n.get("TripAction." + mot + "." + getActionName());
		}
		return result;
	}
	
	public String getAdditionalText() {
		return additionalText;
	}
	
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public BookingInfo getBookingInfo() {
		return bookingInfo;
	}	

	public ArrayList<TripEvent> getChildEvents() {
		return childEvents;
	}
	
	/**
	 * Uses the long name unless the mot is in forceShortLineNameForMOTs.
	 */
	public String getDisplayLineName() {
		String lineName = getLongLineName();
		if(forceShortLineNameForMOTs.contains(getMot())) lineName = getLineName();
		return lineName;
	}

	public int getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}
	
	public Set<Odv> getEntrances() {
		return entrances;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getLineID() {
		return lineID;
	}
	
	/**
	 * Splits lineID on colons: "x:y" gives two fields. A null lineID gives an empty array.
	 */
	protected String[] getLineIDFields() {
		return lineID==null ? new String[0] : lineID.split(":");
	}
	
	/**
	 * An index past the last field gives "" instead of throwing; with "x:y", index 1 gives "y" and
	 * index 5 gives "".
	 */
	public String getLineIDFields(int index) {
		String[] s = getLineIDFields();
		return index >= s.length ? "" : s[index];
	}

	public String getLineName() {
		return lineName;
	}

	public Odv getLocation() {
		return location;
	}
	
	public String getLocationText() {
		String result="";
		if(location!=null && location.getName()!=null){
			result=location.getName();
		}
		return result;
	}
					
	public String getLongLineName() {
		return longLineName;
	}
	
	/**
	 * getReports() must be non-null. Reports that reference a note are preferred; if none do,
	 * every report is a candidate. The first candidate starts as worst, any later CANCELED
	 * replaces it, and a later HEAVILY_DELAYED replaces it unless worst is CANCELED. Example: [A,
	 * HEAVILY_DELAYED, CANCELED] gives CANCELED. An empty list gives null.
	 */
	public Report getMostImportantReport() {
		Report worst=null;
		
		List<Report> repList = new ArrayList<Report>();
		for(Report report : getReports()){
			if(report.getReferencedNote()!=null) repList.add(report);
		}
		if(repList.isEmpty()) repList = getReports();
		
		for (Report report : repList) {
			if (worst==null) {
				worst=report;
			} else if (report.getContent().equals("CANCELED")) {
				worst=report;				
			} else if (report.getContent().equals("HEAVILY_DELAYED") && !worst.getContent().equals("CANCELED")) { 
				worst=report;								
			}
		}			
		return worst;
	}
	
	public int getMot() {
		return mot;
	}
		
	public ArrayList<Long> getNextRealtimeDepartures() {
		return nextRealtimeDepartures;
	}

	public long getNextRealtimeDeparturesRequestStamp() {
		return nextRealtimeDeparturesRequestStamp;
	}
	
	public RoutePoint getNextRoutePoint() {
		return nextRoutePoint;
	}
	
	public ArrayList<Note> getNotes() {
		return notes;
	}
	
	public TripEvent getParentEvent() {
		return parentEvent;
	}

	public int getPartialTripIndex() {
		return partialTripIndex;
	}

	public long getPlannedTime() {
		return plannedTime;
	}	
	
	public TripEvent getPredecessor() {
		return predecessor;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	public int getRoutePointIndex() {
		return routePointIndex;
	}
	
	public TripEvent getSuccessor() {
		return successor;
	}
	
	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	public long getTime() {
		return time;
	}
	
	public String getTowardsText() {
		return towardsText;
	}
	
	/**
	 * The first element of distanceToKmAM's result is treated as whole kilometres. Above zero the
	 * text is "About N Kilometers"; otherwise it is distanceTo in metres followed by "m". A null
	 * location gives "".
	 */
	public String getVisualDirectionInfoLine(Odv odv) {
		String retVal = "";			
		if(location!=null){
			int[] distance = location.distanceToKmAM(odv);		
			if(distance[0]>0)
				retVal = I18n.get("About") + " " + distance[0] +" "+ I18n.get("Kilometers");				
		    else
			    retVal = location.distanceTo(odv)+"m";		    		
		}					
	    return retVal;
	}
	
	/**
	 * Kilometres are shown only from 2000 m, since the test is kms > 1: 1500.9 gives "1500m", and
	 * 2400 gives "About 2 Kilometers".
	 */
	public String getVisualDirectionInfoLineDistance(double meters) {
		String retVal;
		int metersInt = new Double(meters).intValue();
		int kms = metersInt / 1000;
		if(kms > 1)
			retVal = I18n.get("About") + " " + kms +" "+ I18n.get("Kilometers");				
		else
			retVal = metersInt+"m";		    		
	    return retVal;
	}
	
	public boolean hasChildEvents() {
		return childEvents.size()>0;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result	+ ((longLineName == null) ? 0 : longLineName.hashCode());
		result = prime * result	+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + mot;
		result = prime * result
				+ (int) (plannedTime ^ (plannedTime >>> 32));
		result = prime * result + (int) (time ^ (time >>> 32));
		result = prime * result + ((towardsText != null) ? towardsText.hashCode() : 0);
		return result;
	}
	
	/**
	 * Calls getDisplayLineName twice, so the forced-short rule applies to both the null check and
	 * the length check.
	 */
	public boolean hasLineInformation() {
		return getDisplayLineName()!=null && getDisplayLineName().length()>0;
	}

	public boolean hasLocationInformation() {
		return getLocation()!=null && getLocation().hasValidCoordinates();
	}
	
	/**
	 * Formats plannedTime, not time, in front of the translated action name.
	 */
	public String infoLine() {
		return (dateFormat.format(plannedTime) + " " + I18n.get("TripAction." + getActionName()));
	}
	
	public boolean isCycle() {
		return mot == MeansOfTransport.BIKE;
	}

	public boolean isHermesEvent() {
		return isHermesEvent;
	}
	
	/**
	 * Mot codes 99 and above count as IT events.
	 */
	public boolean isITEvent() {
		return mot>=99;
	}
	
	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}
	
	/**
	 * Covers the three left and three right variants plus STRAIGHT, WALK_U_TURN and WALK_ARRIVE.
	 */
	public boolean isTurnInstruction() {
		boolean left = action.equals(Action.SLIGHT_LEFT) || action.equals(Action.LEFT) || action.equals(Action.SHARP_LEFT);
		boolean right = action.equals(Action.SLIGHT_RIGHT) || action.equals(Action.RIGHT) || action.equals(Action.SHARP_RIGHT);
		boolean misc = action.equals(Action.STRAIGHT) || action.equals(Action.WALK_U_TURN) || action.equals(Action.WALK_ARRIVE);
		return left || right || misc;
	}

	public boolean isWalk() {
		return mot==MeansOfTransport.WALK_PT || mot==MeansOfTransport.WALK_IT;
	}
	
	/**
	 * Compares the absolute atan2(dx, dy) angles, measured from the y axis, from currentPos to the
	 * event's location and to nextRoutePoint. It is true when the location's angle is larger.
	 * Example: location straight along +y gives 0 and next point along +x gives π/2, so 0 − π/2 <
	 * 0 and the result is false. It is false when either point is missing.
	 */
	public boolean onThisRoadSide(Odv currentPos) {
		boolean onThisRoadSide = false;
		if (nextRoutePoint!=null && location!=null) {
			double a = location.getCoordX()-currentPos.getCoordX();
			double b = location.getCoordY()-currentPos.getCoordY();
			double c = nextRoutePoint.x-currentPos.getCoordX();
			double d = nextRoutePoint.y-currentPos.getCoordY();						
			double deg1 = Math.abs(Math.atan2(a, b));  
			double deg2 = Math.abs(Math.atan2(c, d));							
			onThisRoadSide = deg1-deg2>0;
		}
		return onThisRoadSide;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setAdditionalText(String additionalText) {
		this.additionalText = additionalText;
	}
	
	public void setBookingInfo(BookingInfo bookingInfo) {
		this.bookingInfo = bookingInfo;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setHermesEvent(boolean isHermesEvent) {
		this.isHermesEvent = isHermesEvent;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public void setLineID(String lineID) {
		this.lineID = lineID;
	}
	
	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public void setLocation(Odv location) {
		this.location = location;
	}	
		
	public void setLongLineName(String lineName) {
		this.longLineName = lineName;
	}
	
	public void setMot(int mot) {
		this.mot = mot;
	}
	
	public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures) {
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}

	public void setNextRealtimeDeparturesRequestStamp(long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}
	
	public void setNextRoutePoint(RoutePoint nextRoutePoint) {
		this.nextRoutePoint = nextRoutePoint;
	}	
	
	public void setNotes(ArrayList<Note> notes) {
		this.notes = notes;
	}
	
	public void setParentEvent(TripEvent parentEvent) {
		this.parentEvent = parentEvent;
	}

	public void setPartialTripIndex(int partialTripIndex) {
		this.partialTripIndex = partialTripIndex;
	}
	
	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public void setPredecessor(TripEvent predecessor) {
		this.predecessor = predecessor;
	}
	
	public void setRealtimeMonitored(boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}
	
	public void setReports(ArrayList<Report> reports) {
		this.reports = reports;
	}

	public void setRoutePointIndex(int routePointIndex) {
		this.routePointIndex = routePointIndex;
	}
	
	public void setSuccessor(TripEvent successor) {
		this.successor = successor;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTowardsText(String towardsText) {
		this.towardsText = towardsText;
	}

	/**
	 * Adds the route point index, plus "(long line->towards)" for ENTER_VEHICLE events.
	 */
	public String toLongerString() {
		String s;
		if(location!=null){
			s = (DateTimeHelper.getTimeString(time, null) + " " + getActionName() + " " + location.getName()) +"["+routePointIndex+"]";
			if(action.equals(Action.ENTER_VEHICLE)){
				s = s + " (" + longLineName +  "->" + towardsText + ")";
			}
		}
		else{
			 s = (DateTimeHelper.getTimeString(time, null) + " " + getActionName() + " " + "location not set");
		}
		return s;
	}	
	
	public String toShortString() {		
		String s;
		if(location!=null){
			 s = (DateTimeHelper.getTimeString(time, null) + " " + getActionName() + " " + location.getName());
		}
		else{
			 s = (DateTimeHelper.getTimeString(time, null) + " " + getActionName() + " " + "location not set");
		}
		return s;
	}
		
	/**
	 * The lineName label shows longLineName. Entrances are printed as coordinate pairs in HashSet
	 * iteration order.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TripEvent [routePointIndex=");
		builder.append(routePointIndex);
		builder.append(", nextRoutePoint=");
		builder.append(nextRoutePoint);
		builder.append(", action=");
		builder.append(action);
		builder.append(", distance=");
		builder.append(distance);
		builder.append(", lineName=");
		builder.append(longLineName);
		builder.append(", location=");
		builder.append(location);
		builder.append(", mot=");
		builder.append(mot);
		builder.append(", isHermesEvent=");
		builder.append(isHermesEvent);
		builder.append(", notes=");
		builder.append(notes);
		builder.append(", plannedTime=");
		builder.append(plannedTime);
		builder.append(", time=");
		builder.append(time);
		builder.append(", towardsText=");
		builder.append(towardsText);
		builder.append(", entrances=");
		Iterator<Odv> iter = entrances.iterator();
		while(iter.hasNext()){
			Odv odv = iter.next();
			builder.append("(").append(odv.getCoordX()).append(",").append(odv.getCoordY()).append(") ");
		}
		builder.append("]");
		return builder.toString();
	}
}
