package com.ixvatro.efa.basic;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.content.MeansOfTransport;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Trip implements Serializable {
	protected List<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
	private final List<String> tariffZones  = new ArrayList<String>();
	private final List<Ticket> tickets      = new ArrayList<Ticket>();

	protected ElevationData elevationData;
	
	protected String requestId;
	protected String sessionId;
	protected List<Integer> viaIndices;
	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();
	
	protected int resultIndex = -1;

	/**
	 * Additional data set by consumers. Not used by framework.
	 */
	private Object tag;

	/**
	 * Optional label of this trip.
	 */
	private String label = null;

	/**
	 * Additional value for optimizations.
	 */
	private int optValue = 0;

	/**
	 * Only mot values 99, 100, 105, 106 and 107 have a configured speed. Every other value
	 * estimates a duration of 0.
	 */
	public static long estimateDuration(double distance, int mot) {
		long dur = 0;
		int speed = 0;
		if (mot == MeansOfTransport.WALK_PT)  speed = AppConfig.getInstance().IT_99_Speed;
		if (mot == MeansOfTransport.WALK_IT) speed = AppConfig.getInstance().IT_100_Speed;
		if (mot == MeansOfTransport.TAXI) speed = AppConfig.getInstance().IT_105_Speed;
		if (mot == MeansOfTransport.CAR) speed = AppConfig.getInstance().IT_106_Speed;
		if (mot == MeansOfTransport.BIKE) speed = AppConfig.getInstance().IT_107_Speed;
		// Distance over speed gives hours, and 3600 * 1000 converts that to milliseconds. For
		// example, 1.0 at a speed of 4 gives 900000 ms, which is 15 minutes. Any mot not listed,
		// and any speed of zero or less, gives 0.
		if (speed > 0) dur = (long)((3600 * 1000) * distance / speed);
		return dur;
	}

	public void addPartialTrip(PartialTrip pt) {
		partialTrips.add(pt);
	}
	
	public void addTicket(int index, Ticket ticket) {
		tickets.add(index, ticket);
	}

	public void addTicket(Ticket ticket) {
		tickets.add(ticket);
	}

	/**
	 * Calculates the total duration of each individual mot in a trip and returns this duration in milliseconds.
	 */
	public Map<Integer, Long> calculateMotDurations() {
		Map<Integer, Long> retVal = new HashMap<Integer, Long>();

		for(final PartialTrip partialTrip : this.partialTrips) {
			final int mot = partialTrip.getMot();
			final long duration = partialTrip.getArrivalStamp() - partialTrip.getDepartureStamp();

			// Seeding with 0 lets legs that share a mot add up into one total.
			if(!retVal.containsKey(mot)) {
				retVal.put(mot, 0L);
			}

			long totalDuration = retVal.get(mot);
			totalDuration += duration;
			retVal.put(mot, totalDuration);
		}

		return retVal;
	}
	
	/**
	 * Calculates the total length of each individual mot in a trip and returns it in meters.
	 */
	public Map<Integer, Double> calculateMotRouteLengths() {
		Map<Integer, Double> retVal = new HashMap<Integer, Double>();

		for(final PartialTrip partialTrip : this.partialTrips) {
			final int mot = partialTrip.getMot();
			double length = partialTrip.estimateRouteLength();
			
			// For individual transport, the IT distance replaces the estimate from the route
			// geometry.
			if(partialTrip.isIndividualTransport()) {
				length = partialTrip.getITDistance();
			}

			if(!retVal.containsKey(mot)) {
				retVal.put(mot, 0D);
			}

			double totalLength = retVal.get(mot);
			totalLength += length;
			retVal.put(mot, totalLength);
		}

		return retVal;
	}
			
	/**
	 * This overloads equals and does not override Object.equals, so collections and hashing still
	 * use identity. Trips are equal when their partial trips are pairwise equal in the same order.
	 */
	public boolean equals(Trip other) {
		boolean result = false;
		if (other != null && this.getPartialTripCount() == other.getPartialTripCount()) {
			for (int i = 0; i < this.getPartialTripCount(); i++) {
				PartialTrip pt = this.getPartialTrip(i);
				PartialTrip opt = other.getPartialTrip(i);
				if (!pt.equals(opt)) return result;
			}
			return true;
		}
		return result;
	}

	/**
	 * @return an estimation of the trip length
	 */
	public double estimateRouteLength() {
		double retVal = 0.0;
		for (PartialTrip pt : this.getPartialTrips()) {
		  retVal += pt.estimateRouteLength();
		}
		return retVal;
	}
	
   /**
    * @param length
    * @return The ODV point the user should have reached after walking distance length
    */
   public RoutePoint findOdvFromLength(double length) {
	   RoutePoint target = null;
	  //Example: at a distance of 3428, is the user going to walk or arrive with a tram?
		double calculatedLength = 0.0;
		for (PartialTrip pt : this.getPartialTrips()) {
			// The loop adds up whole partial trips until the one that contains the requested
			// length. With legs of 1000 and 3000 and a length of 3428, the second leg is chosen
			// with 2428 of it remaining.
			if (pt.estimateRouteLength() + calculatedLength < length) {
				calculatedLength += pt.estimateRouteLength();
			} else {
				//This part of the route is met, walking on a particular trip line
				double macroLength = length - calculatedLength;
				List<RoutePoint> routingPoints = pt.getRoute().getPoints();
				//Determining when the line token is met
				double tempLength = 0.0;
				for (int i = 0; i < routingPoints.size()-1; i++) {
					RoutePoint p1 = routingPoints.get(i);
					RoutePoint p2 = routingPoints.get(i+1);
					tempLength += Math.hypot(p1.x-p2.x, p1.y-p2.y);
					if (tempLength >= macroLength) {
						// The start of the segment that crosses the remaining length is returned,
						// not the interpolated point. Null is returned when the length lies beyond
						// the last leg. If a leg's own points add up to less than its estimated
						// length, the search goes on into the next leg with calculatedLength left
						// unchanged.
						target = p1;
					   return target;
					}
				}
			}
		}
		return target;
   }
	
	public List<RoutePoint> generateRoutePoints() {
		List<RoutePoint> result = new ArrayList<RoutePoint>();
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			Odv odv = pt.getOrigin();
			result.add(new RoutePoint(odv.getCoordX(), odv.getCoordY()));
			for (int j = 0; j < pt.getRoute().getNumRoutePoints(); j++) {
				result.add(pt.getRoute().getPoint(j));
			}
			odv = pt.getDestination();
			result.add(new RoutePoint(odv.getCoordX(), odv.getCoordY()));
		}
		return result;
	}

	public List<Note> getAllNotes() {
		ArrayList<Note> notes = new ArrayList<Note>();
		for (PartialTrip pt : partialTrips) {
			if (pt.getNotes() != null && pt.getNotes().size() > 0) {
				notes.addAll(pt.getNotes());
			}
		}
		return notes;
	}

	/**
	 * Determines the bounding box of a trip. The Rect that is returned has its
	 * top and bottom values switched because 'The Y axis for a coordinate must
	 * increase towards the bottom of the screen'.
	 * 
	 * @return Rect
	 */
	public Rect getBoundingBox() {
		final long begin = SystemClock.elapsedRealtime();

		double minX = Double.MAX_VALUE;
		// The maxima start at the most negative double, so negative coordinates count too.
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;

		for (final PartialTrip parTrip : this.partialTrips) {
			final Route route = parTrip.getRoute();

			for (final RoutePoint rp : route.getPoints()) {
				minX = Math.min(minX, rp.x);
				maxX = Math.max(maxX, rp.x);
				minY = Math.min(minY, rp.y);
				maxY = Math.max(maxY, rp.y);
			}
		}

		final long end = SystemClock.elapsedRealtime();
		MDVLogger.v("BENCHMARK", "Trip determination of bounding box took: " + (end - begin));

		// Top and bottom are passed as maxY and minY, so the Rect has top and bottom swapped as
		// the Javadoc states. With no route points the minimum stays at Double.MAX_VALUE, and the
		// casts to int clamp to Integer.MAX_VALUE.
		return new Rect((int) minX, (int) maxY, (int) maxX, (int) minY);
	}

	public Odv getDestination() {
		// Throws an IndexOutOfBoundsException when there are no partial trips, as getOrigin and
		// shortName do too.
		PartialTrip pt = getPartialTrip(getPartialTripCount()-1);
		return pt.getDestination();
	}

	public int getDurationMin() {
		// Integer division truncates, so 119 s gives 1 minute. With no partial trips both stamps
		// are -1, which gives 0.
		int mins = (int)((getRealtimeArrivalStamp() - getRealtimeDepartureStamp()) / (1000*60));
		return mins;
	}

	
	public ElevationData getElevationData() {
		return elevationData;
	}


	
	public Odv getFirstPublicTransportStop() {
		for (PartialTrip pt : partialTrips) {
			// Mot values below 96 count as public transport here. Other methods use thresholds of
			// 99 and 100 or explicit lists instead.
			if (pt.getMot() < 96) {
				if (pt.getOrigin().getType().equals(Odv.TYPE_ODV_STOP)) {
					return pt.getOrigin();
				}
			}
		}
		return null;
	}
	
	public Odv getFirstStop() {
		for (PartialTrip pt : partialTrips) {
			if (pt.getOrigin().getType().equals(Odv.TYPE_ODV_STOP)) {
				return pt.getOrigin();
			}
		}
		return null;
	}
	
   public HashMap<String, String> getGenericAttributes() {
	 	return genericAttributes;
	}
   
   /**
    * @return the length of the individual transport parts of a trip or the total length for routing results
    */
   public float getITDistance() {
      float length = 0;
      for (PartialTrip pt : partialTrips) {
         length += pt.getITDistance();
      }
      return length;
   }

	public String getLabel() {
		return label;
	}

	/**
	 * 
	 * @return the public transport stop where the last leg of this trip towards the destination finishes
	 */
	public Odv getLastDestinationStop() {
		for (int i = partialTrips.size()-1; i >= 0; i--) {
			PartialTrip pt = partialTrips.get(i);
			if (pt.getDestination().getType().equals(Odv.TYPE_ODV_STOP)) {
				return pt.getDestination();
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @return the last stop where you have to take public transport
	 */
	public Odv getLastPublicTransportDestinationStop() {
		for (int i = partialTrips.size()-1; i >= 0; i--) {
			PartialTrip pt = partialTrips.get(i);
			if (pt.getMot() < 96) {
				if (pt.getDestination().getType().equals(Odv.TYPE_ODV_STOP)) {
					return pt.getDestination();
				}
			}
		}
		return null;
	}

	/**
	 * @return null when no Note were found in this trip
	 */
	public Note getMostImportantNote() {
		Note worst = null;
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			Note note = Note.getMostImportantNote(pt.getNotes());
			// A later note replaces the current one only when its priority level is strictly
			// higher, so among equal levels the earliest partial trip wins.
			if (note != null && (worst == null || Note.getPriorityLevel(worst.getPriority() == null ? "normal" : worst.getPriority()) < Note.getPriorityLevel(note.getPriority() == null ? "normal" : note.getPriority()))) {
				worst = note;
			}
		}
		return worst;
	}

	public Report getMostImportantReport() {
		Report worst = null;
		for (PartialTrip pt : partialTrips) {
			for (Report report : pt.getReports()) {
				if (worst == null) {
					worst = report;
				} else if (report.getContent().equals("CANCELED")) {
					worst = report;
				} else if (report.getContent().equals("HEAVILY_DELAYED") && !worst.getContent().equals("CANCELED")) {
					worst = report;
				}
			}
		}
		return worst;
	}

	public int getOptValue() {
		return optValue;
	}

	public Odv getOrigin() {
		PartialTrip pt = getPartialTrip(0);
		return pt.getOrigin();
	}

	public PartialTrip getPartialTrip(int index) {
		return partialTrips.get(index);
	}
	
	public int getPartialTripCount() {
		return partialTrips.size();
	}

	public List<PartialTrip> getPartialTrips() {
		return partialTrips;
	}

	/**
	 * @return The planned Timestamp of the destination or -1 if this trip does not have any partial trips.
	 */
	public long getPlannedArrivalStamp() {
		if (partialTrips.size() > 0) {
		 PartialTrip pt = partialTrips.get(partialTrips.size()-1);
		 return pt.getDestination().getPlannedTime();
		} else {
			return -1;
		}
	}

	/**
	 * @return The planned Timestamp of the origin or -1 if this trip does not have any partial trips.
	 */
	public long getPlannedDepartureStamp() {
		if (partialTrips.size() > 0) {
			 PartialTrip pt = partialTrips.get(0);
			 return pt.getOrigin().getPlannedTime();
			} else {
				return -1;
			}
	}

	/**
	 * This is usually what you want to show to the user. It is the actual arrival time or - if available - the realtime arrivalTime.
	 * 
	 * @return The realtime Timestamp of the destination or -1 if this trip does not have any partial trips.
	 */
	public long getRealtimeArrivalStamp() {
		if (partialTrips.size() > 0) {
		 PartialTrip pt = partialTrips.get(partialTrips.size()-1);
		 return pt.getArrivalStamp();
		} else {
			return -1;
		}
	}

	/**
	 * This is usually what you want to show to the user. It is the actual scheduled departure time or - if available - the realtime departure time.
	 * 
	 * @return The realtime Timestamp of the origin or -1 if this trip does not have any partial trips.
	 */
	public long getRealtimeDepartureStamp() {
		if (partialTrips.size() > 0) {
			 PartialTrip pt = partialTrips.get(0);
			 return pt.getDepartureStamp();
			} else {
				return -1;
			}
	}

   public String getRequestId() {
		return requestId;
	}
   
   public int getResultIndex() {
       return resultIndex;
   }

	public double getRouteLength() {
		double length = 0;
		for (PartialTrip pt : partialTrips) {
			length += pt.getRoute().estimateLength();
		}
		return length;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Object getTag() {
		return tag;
	}


	public List<String> getTariffZones() {
		return tariffZones;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}
	
	public List<Integer> getViaIndices() {
		// Created lazily, so callers always get a non-null list that they can add to.
		if(this.viaIndices == null) {
			this.viaIndices = new ArrayList<Integer>();
		}
		return viaIndices;
	}
	
	public boolean hasNextRealtimeDepartures() {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (pt.getNextRealtimeDepartures() != null && pt.getNextRealtimeDepartures().size() > 0) return true; 
		}
		return false;
   }
	
	/**
	 * Checks all partial trips of this trip for notes with at least the given priority
	 * @param minimumPriority
	 */
	public boolean hasNotes(String minimumPriority) {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if(Note.hasNotes(pt.getNotes(), minimumPriority)) return true; 
		}
		return false;
   }
	
	public boolean hasPartialTripTickets() {
		for (PartialTrip pt : this.getPartialTrips()) {
			if(pt.getTickets().size() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the realtime data of two trips (usually one is the newer one)
	 * @param other
	 */
	public boolean hasRealtimeChanged(Trip other) {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			// This assumes the other trip has at least as many partial trips. Otherwise
			// getPartialTrip throws.
			PartialTrip opt = other.getPartialTrip(i);
			if (pt.hasRealtimeChanged(opt)) return true; 
		}
		return false;
   }

	/**
	 * Checks if any of the PartialTrips has a routemap
	 */
   public boolean hasRoute() {
      for (int i = 0; i < getPartialTripCount(); i++) {
         PartialTrip pt = getPartialTrip(i);
         if (pt.getRoute() != null) return true;
      }
      return false;
   }
   
   public boolean hasReports() {
      for (int i = 0; i < getPartialTripCount(); i++) {
         PartialTrip pt = getPartialTrip(i);
         if (pt.getReports() != null && pt.getReports().size() > 0) return true;
      }
      return false;
   }
	

   public boolean isCycleTrip() {
		for (PartialTrip parTrip : partialTrips) {
			// Only mot 107 and 102 are allowed. An empty trip counts as a cycle trip.
			if (parTrip.getMot() == MeansOfTransport.BIKE || parTrip.getMot() == MeansOfTransport.CARRY_BIKE) continue;
			return false;
		}
		return true;
   }
   
   /**
    * @return true if all partial trips are not of public transport
    */
   public boolean isIndividualTransportTrip() {

      for(final PartialTrip parTrip : this.partialTrips) {
         final int mot = parTrip.getMot();

         // Any mot below 99 makes the trip non-individual. A trip with no partial trips returns
         // true.
         if(mot < 99) {
            return false;
         }
      }
      return true;
   }

   public boolean isPartialIndividualTransport() {
	   for (PartialTrip parTrip : partialTrips) {
	      int mot = parTrip.getMot();
	      // The same six mot values are treated as individual transport in
	      // isPartialPublicTransport. Both lists have to be changed together.
	      if (mot == MeansOfTransport.WALK_PT ||
	    	  mot == MeansOfTransport.WALK_IT ||
	    	  mot == MeansOfTransport.BIKE ||
	    	  mot == MeansOfTransport.CARRY_BIKE ||
	    	  mot == MeansOfTransport.CAR ||
	    	  mot == MeansOfTransport.PARK_RIDE) 
	    	 return true;
	   }
	  return false;
   }

   public boolean isPartialPublicTransport() {
	   for (PartialTrip parTrip : partialTrips) {
	      int mot = parTrip.getMot();
	      if (! (mot == MeansOfTransport.WALK_PT ||
	    	  mot == MeansOfTransport.WALK_IT ||
	    	  mot == MeansOfTransport.BIKE ||
	    	  mot == MeansOfTransport.CARRY_BIKE ||
	    	  mot == MeansOfTransport.CAR ||
	    	  mot == MeansOfTransport.PARK_RIDE)) 
	    	 return true;
	   }
	  return false;
   }
   
	public boolean isPublicTransport() {
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			// Only mot 99, 100 and 107 exclude a trip here. The values 102, 104 and 106, which
			// count as individual elsewhere, still count as public transport in this method. An
			// empty trip returns true.
			if (mot == MeansOfTransport.WALK_PT ||
		    	  mot == MeansOfTransport.WALK_IT ||
		    	  mot == MeansOfTransport.BIKE) return false;
		 }
		 return true;
	}
   
	public boolean isRealTimeMonitored() {
		for (int i = 0; i < getPartialTripCount(); i++) {
			PartialTrip pt = getPartialTrip(i);
			if (pt.isRealtimeMonitored()) return true; 
		}
		return false;
	}

	/**
    * @return true if the trip consists of exactly one partial trip and it is individual transport
    */
   public boolean isSingleIndividualTransportTrip() {
   	// This is true only for exactly one partial trip. The second check is the same as size == 1.
   	if (partialTrips.size() != 0 && partialTrips.size() <= 1)  {
   	 PartialTrip pt = partialTrips.get(0);
   	 if (pt.getMot() >= 99) return true;
   	}
   	return false;
   }

   public boolean isWalk() {
		for (PartialTrip parTrip : partialTrips) {
			int mot = parTrip.getMot();
			// Only mot 99 and 100 count as walking. An empty trip returns true.
			if (mot < 99 || mot > 100) return false;
		}
		return true;
   }


	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}


	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		this.genericAttributes = genericAttributes;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setOptValue(int optValue) {
		this.optValue = optValue;
	}

	public void setPartialTrips(final List<PartialTrip> partialTrips) {
		this.partialTrips = partialTrips;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Store an additional object with this trip.
	 * 
	 * @param tag
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}


	public String shortName() {
		String origin = this.getOrigin().getName().replace(" ", "_");
		String destination = this.getDestination().getName().replace(" ", "_");
		String dep = DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
		return origin+"-"+destination+"-"+dep.replace(":", "_");
	}

   public boolean timeInvariant(Trip other) {
      boolean result = false;
   	// Without a null check, passing null throws a NullPointerException, unlike equals.
   	if (this.getPartialTripCount() == other.getPartialTripCount()) {
   	  for (int i = 0; i < this.getPartialTripCount(); i++) {
   	    PartialTrip pt = this.getPartialTrip(i);
   	    PartialTrip opt = other.getPartialTrip(i);
   	    if (!pt.timeInvariant(opt)) return result;
   	   }
   	  return true;
   	 }
   	 return result;
   }
   
   public String toFormattedString() {
      StringBuffer sb = new StringBuffer();
      String dep = DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
      String arr = DateTimeHelper.getTimeString(getRealtimeArrivalStamp(), null);
   	sb.append(dep);
   	sb.append(" - ");
   	sb.append(arr);
   	if (this.getPartialTripCount() > 0) {
   		sb.append("(");
   		for (int i = 0; i < this.getPartialTripCount(); i++) {
             PartialTrip pt = this.partialTrips.get(i);
             String lineName = pt.getLineName();
             // The mot number is the fallback when a leg has no line name.
             if (lineName == null || lineName.length() == 0) lineName = "" + pt.getMot();
             sb.append(lineName);
             if (i < this.getPartialTripCount()-1) sb.append(" - ");
   		}
   	}
		// The closing bracket is added even when there is no opening bracket, so an empty trip
		// ends in ")".
		sb.append(")");
   	return sb.toString();
   }

   
   
   /**
    * Generates a html representation for this trip.
    * If <code>firstTrip</code> is true, a ShareTripsEmailHeader naming the origin and destination of this trip is added.
    */
	public String toHTML(Context context, boolean firstTrip) {
		String html="<html><head></head><body>";
		if (firstTrip) {
			String header = I18n.get("ShareTripsEmailHeader");
			// replaceAll treats the replacement as a regex replacement string, so a '$' or '\' in
			// a name is interpreted rather than copied.
			header = header.replaceAll("<ORIGIN>", this.getOrigin().getFullName());
			header = header.replaceAll("<DESTINATION>", this.getDestination().getFullName());
			html+="<b><u>"+header+"</u></b><br><br>";
		}
		html+="<u>" +
			 DateTimeHelper.getDateString(getRealtimeDepartureStamp(), context.getString(R.string.timeformat)) + ", " +
		    DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), context.getString(R.string.timeformat)) + " - " +
		    DateTimeHelper.getTimeString(getRealtimeArrivalStamp(), context.getString(R.string.timeformat))+" (" +
              DateTimeHelper.getDurationString(getRealtimeDepartureStamp(), getRealtimeArrivalStamp(), false) + ")"+
          ":</u><br>";
		
		List<TripEvent> events = TripEvent.generateFromTrip(this, false);
		for (int j = 0; j < events.size(); j++) {
			TripEvent event = events.get(j);
			// Events with mot 99 are left out of the HTML entirely.
			if (event.getMot() == MeansOfTransport.WALK_PT) continue;
			// No paragraph is opened for EXIT_VEHICLE, and none is closed for ENTER_VEHICLE. This
			// lets an enter event and the following exit event share one paragraph.
			if (event.getAction() != TripEvent.Action.EXIT_VEHICLE) html+="<p>";
			if (event.getTime() != -1) {
				html += DateTimeHelper.getTimeString(event.getPlannedTime(), true, context.getString(R.string.timeformat)) + " ";
			}
			if (event.getAction() != null) {
				String action = I18n.get("TripAction."+event.getActionName());
				html += action+"<br>";
			}
			if (event.getLocation() != null && event.getLocation().getFullName() != null
					&& event.getAction() != TripEvent.Action.ENTER_VEHICLE) {
				html += "<b>" + event.getLocation().getFullName() + "</b><br>";
			}
			if (event.hasChildEvents()) {
				html += "<br>";
				for (TripEvent childevent : event.getChildEvents()) {
					if (childevent.isTurnInstruction()) {
						html += turnInstructionsToHtml(childevent.getActionName(), childevent.getMot(), childevent.getLocation(), childevent.getDistance()) + "<br><br>";
					}
				}
			}
			String lineName = event.getDisplayLineName();
			if (lineName != null && lineName.length() > 0) {
				String motKey = "Mot_" + event.getMot();
				String motName = I18n.get(motKey);
				// The mot name is put in front only when a translation exists, meaning I18n did
				// not return the key itself, and the line name does not already contain it.
				if (!motName.equals(motKey) && motName.length() > 0 && !lineName.contains(motName))
						lineName = motName + ' ' + lineName;
				html += "<b>" + lineName + "</b>";
				if (event.getTowardsText() != null && event.getTowardsText().length() > 0) {
					html += " " + event.getTowardsText();
				}
				html += "<br>";
			}
			if (event.getAction() != TripEvent.Action.ENTER_VEHICLE) html+="</p>";
		}
		html+="<br><br>";
		html+="</body></html>";
		return html;
	}
   
   /**
    * Generate a descriptive name for this Trip
    */
   @Override
   public String toString() {
      String date = DateTimeHelper.getDateString(getRealtimeDepartureStamp(), null, false);
      String dep = DateTimeHelper.getTimeString(getRealtimeDepartureStamp(), null);
      String arr = DateTimeHelper.getTimeString(getRealtimeArrivalStamp(), null);
      // The interchange count is the number of legs minus one.
      return date+": "+dep+" - "+arr+ " ("+(getPartialTripCount()-1)+" interchanges)";
   }
   
   private String turnInstructionsToHtml(String action, int mot, Odv location, int distance) {
	   String key = "TripAction." + mot + "." + action;
	   String text;
	   // Lookup order: mot-specific text with location, then mot-specific text, then generic text
	   // with location, then generic text.
	   if (I18n.has(key+".WithLocation") && location != null && location.getName() != null) {
		   text = I18n.get(key+".WithLocation") + " " + location.getName();
	   }   	
	   else if (I18n.has(key)) {
		   text = I18n.get(key);
	   }
	   else {
			key = "TripAction." + action;
			if (I18n.has(key+".WithLocation") && location != null && location.getName() != null) {
				text = I18n.get(key+".WithLocation") + " " + location.getName();
			}   	
			else text = I18n.get(key);
	   }
	  String lengthUnit = I18n.get("LengthUnit");
	  // Defaults to metres when no length unit is translated.
	  if (lengthUnit == null) lengthUnit = "m";
	   return text + " (" + I18n.get("About") +  " " + distance + lengthUnit + ")";
	}
}
