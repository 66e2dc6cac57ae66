/*
 * Describes one leg of a trip from an origin stop to a destination stop, with its line, mode of
 * transport, notes, reports, tickets, passed stops, route geometry and turn instructions. Route
 * geometry is built lazily: getRoute parses coordString into a Route on first use and caches it,
 * and both getRouteLength and getITDistance go through that step. The comparison methods equals,
 * hasRealtimeChanged and timeInvariant read origin and destination directly, so both must be set
 * on both legs before any of them is called. The line-related setters write into the held Line
 * object rather than replacing it.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.efa.content.MeansOfTransport;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PartialTrip implements Serializable {
	private BookingInfo bookingInfo = null;
	protected String coordString = "";
	private Odv destination = null;
	private boolean isArtificialInterchange = false;
	private boolean isRealtimeMonitored = false;
	/**
	 * Created empty so that setLineID, setLineName, setLongLineName and setLineMotType can write
	 * into it without a prior setLine.
	 */
	private Line line = new Line(); // this Object holds also lineID, mot and
									// lineName
	protected int mot = -1; // Mode of Transport
	private final ArrayList<Note> notes = new ArrayList<Note>(); // information like disruption texts etc.
	private Odv origin = null;
	private final ArrayList<Odv> passedStops = new ArrayList<Odv>();
	private final ArrayList<Report> reports = new ArrayList<Report>();
	/**
	 * setGenericAttributes replaces this with the caller's map itself, not with a copy.
	 */
	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();
	private Route route = null;
	private final List<Ticket> tickets = new ArrayList<Ticket>();
	private String towardsText = null; // like "BERLIN GROPIUS BAU" or "74634 Ilshofen"
	private String tripCode = null;
	private ArrayList<TurnInstruction> turnInstructions = new ArrayList<TurnInstruction>();
	/**
	 * Null until setNextRealtimeDepartures is called; the request stamp beside it starts at -1.
	 */
	private ArrayList<Long> nextRealtimeDepartures = null;
	private long nextRealtimeDeparturesRequestStamp = -1;
	/**
	 * Shared by all instances and created on the first call to getRouteLength.
	 */
	private static DecimalFormat routeLengthFormatter;

	/**
	 * equals compares lineID, origin and destination and their planned times
	 */
	public boolean equals(PartialTrip trip) {
		// This overloads rather than overrides equals(Object), so it is chosen only when the
		// argument's static type is PartialTrip. Origin, destination, line and line ID must be
		// non-null on this leg, and origin and destination on the other.
		return this.origin.equals(trip.origin)
				&& this.destination.equals(trip.destination)
				&& this.origin.getPlannedTime() == trip.origin.getPlannedTime()
				&& this.destination.getPlannedTime() == trip.destination.getPlannedTime()
				&& this.line.getEfaLineID().equals(trip.line.getEfaLineID());
	}

	public double estimateRouteLength() {
		if (route == null)
			return 0;
		else
			return route.estimateLength();
	}

	/**
	 * Real time of the destination, or -1 when no destination is set. The departure and planned
	 * variants follow the same rule.
	 */
	public long getArrivalStamp() {
		return (destination != null) ? destination.getRealTime() : -1;
	}

	public BookingInfo getBookingInfo() {
		return bookingInfo;
	}

	public String getCoordString() {
		return coordString;
	}

	public long getDepartureStamp() {
		return (origin != null) ? origin.getRealTime() : -1;
	}

	public Odv getDestination() {
		return destination;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	/**
	 * Sums the turn instruction distances when there are any. Otherwise only individual transport
	 * falls back to the route length, which may parse coordString through getRoute. Public
	 * transport without instructions gives 0.
	 */
	public float getITDistance() {
		float dist = 0;
		if (turnInstructions != null && turnInstructions.size() > 0) {
			for (TurnInstruction ti : turnInstructions)
				dist += ti.getDistance();
			return dist;
		} else {
			if (isIndividualTransport())
				dist = (float) getRoute().estimateLength();
		}
		return dist;
	}

	public Line getLine() {
		return line;
	}

	public String getLineID() {
		return (line != null) ? line.getEfaLineID() : null;
	}

	public String getLineName() {
		return line.getNumber();
	}

	public String getLongLineName() {
		return line.getName();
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

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public Odv getOrigin() {
		return origin;
	}

	public ArrayList<Odv> getPassedStops() {
		return passedStops;
	}

	public long getPlannedArrivalStamp() {
		return (destination != null) ? destination.getPlannedTime() : -1;
	}

	public long getPlannedDepartureStamp() {
		return (origin != null) ? origin.getPlannedTime() : -1;
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	public Route getRoute() {
		// Built only once. After the first call, a later setCoordString has no effect unless
		// setRoute(null) clears the cache. A skip of 0 makes parseRoute keep every point. Returns
		// null when both route and coordString are null.
		if (route == null && coordString != null) {
			route = new Route();
			Route.parseRoute(route, coordString, 0);
		}
		return route;
	}

	public String getRouteLength() {
		String length = "n/a";
		// The result is "n/a" only when both route and coordString are null.
		if (route != null || coordString != null) {
			getRoute(); // here the Route Object is created if it is not
						// existent
			if (routeLengthFormatter == null) {
				routeLengthFormatter = new DecimalFormat("#0.0");
			}
			// Divides the estimated length by 1000 and keeps one decimal, so 2360 becomes "2.4".
			length = routeLengthFormatter.format(route.estimateLength() / 1000);
		}
		return length;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * Sums the down values of all turn instructions, giving 0 for an empty list.
	 * getTotalUpElevation does the same for up values.
	 */
	public int getTotalDownElevation() {
		int downElevation = 0;
		for (TurnInstruction ti : turnInstructions) {
			downElevation += ti.getDown();
		}
		return downElevation;
	}

	public int getTotalUpElevation() {
		int upElevation = 0;
		for (TurnInstruction ti : turnInstructions) {
			upElevation += ti.getUp();
		}
		return upElevation;
	}

	public String getTowardsText() {
		return towardsText;
	}

	public String getTripCode() {
		return tripCode;
	}

	public ArrayList<TurnInstruction> getTurnInstructions() {
		return turnInstructions;
	}

	/**
	 * True when either the origin or the destination real time differs from the other leg's.
	 * Planned times are not compared.
	 */
	public boolean hasRealtimeChanged(PartialTrip opt) {
		boolean result = false;
		boolean equalDeparturePlusRealtime = this.origin.getRealTime() == opt.origin.getRealTime();
		boolean equalArrivalPlusRealtime = this.destination.getRealTime() == opt.destination.getRealTime();
		result = !equalDeparturePlusRealtime || !equalArrivalPlusRealtime;
		return result;
	}

	public boolean isArtificialInterchange() {
		return isArtificialInterchange;
	}

	/**
	 * Only BIKE counts here. CARRY_BIKE does not, although isIndividualTransport includes it.
	 */
	public boolean isCycleTrip(){
		return (this.mot == MeansOfTransport.BIKE);
	}

	public boolean isIndividualTransport(){
		return  (this.mot == MeansOfTransport.WALK_IT ||
				this.mot == MeansOfTransport.WALK_PT ||
				this.mot == MeansOfTransport.CAR ||
				this.mot == MeansOfTransport.BIKE ||
				this.mot == MeansOfTransport.CARRY_BIKE);
	}

	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}

	public List<TwoReturnValues<Integer, Float>> segmentHikingPath() {
		return segmentHikingPath(false);
	}

	/**
	 * groups consecutive turninstructions by the same path name
	 *
	 * @param useLocationNameAsDefault use the location name where no path name is given
	 * @return List with TwoReturnValues where first value is TurnInstruction number and second value is distance of group
	 */
	public List<TwoReturnValues<Integer, Float>> segmentHikingPath(boolean useLocationNameAsDefault) {
		List<TwoReturnValues<Integer, Float>> retVal = new ArrayList<TwoReturnValues<Integer, Float>>();
		int ti_num = 0;
		// Holds the name of the first instruction in the current group, not the latest one, so
		// each later name is compared with the group's first name.
		String previousHikePathName = "";
		for (TurnInstruction ti : turnInstructions) {
			String hikePathName = null;
			// The name comes from the HIKE_PATH_NAME attribute when the AppConfig switch is on,
			// then from the location name when requested, and otherwise is an empty string.
			if (ti.getAttributes() != null &&
					AppConfig.getInstance().PartialTrip_UseHikePathNameFromAttributesForHikeSegments) {
					hikePathName = ti.getAttributes().get("HIKE_PATH_NAME");
				}
			if (hikePathName == null && useLocationNameAsDefault) {
				hikePathName = ti.getLocationName();
			}
			if (hikePathName == null)
				hikePathName = "";

			// Two names match when either contains the other, so "Ridge" and "Ridge East" share a
			// group. Any name contains the empty string, so the next test separates an empty name
			// from a non-empty one. Two empty names still match, so consecutive unnamed
			// instructions merge.
			boolean sameName = true;
			if (hikePathName != null && previousHikePathName != null &&
					(!hikePathName.contains(previousHikePathName) &&
							!previousHikePathName.contains(hikePathName)))
				sameName = false;

			if((previousHikePathName.equals("") && !hikePathName.equals("")) || (!previousHikePathName.equals("") && hikePathName.equals("")))
				sameName = false;


			// Trace with names Ridge, Ridge East, empty, empty, Forest: groups start at
			// instructions 0, 2 and 4, with distances summed over 0+1, 2+3 and 4 alone. The first
			// instruction always opens a group.
			if (ti_num > 0 && sameName) {
				TwoReturnValues<Integer, Float> values = retVal.get(retVal.size() - 1);
				values.secondValue += ti.getDistance();
			} else {
				previousHikePathName = hikePathName;
				TwoReturnValues<Integer, Float> entry = new TwoReturnValues<Integer, Float>();
				entry.firstValue = ti_num;
				entry.secondValue = ti.getDistance();
				retVal.add(entry);
			}
			ti_num++;
		}
		return retVal;
	}

	public void setArtificialInterchange(boolean isArtificialInterchange) {
		this.isArtificialInterchange = isArtificialInterchange;
	}

	public void setBookingInfo(BookingInfo bookingInfo) {
		this.bookingInfo = bookingInfo;
	}

	public void setCoordString(String coordString) {
		this.coordString = coordString;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		this.genericAttributes = genericAttributes;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public void setLineID(String lineID) {
		this.line.setFromEfaID(lineID);
	}

	public void setLineMotType(int motType) {
		this.line.setMotType(motType);
	}

	public void setLineName(String lineName) {
		this.line.setNumber(lineName);
	}

	public void setLongLineName(String longLineName) {
		this.line.setName(longLineName);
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

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setRealtimeMonitored(boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setTowardsText(String towardsText) {
		this.towardsText = towardsText;
	}

	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}

	public void setTurnInstructions(ArrayList<TurnInstruction> turnInstructions) {
		this.turnInstructions = turnInstructions;
	}

	/**
	 * returns true if only the real time changed
	 *
	 * @param pt PartialTrip to compare
	 * @return true if only the timings changed
	 */
	public boolean timeInvariant(PartialTrip pt) {
		// The towards text check is skipped only when this leg has none; a set value compared with
		// a null one fails. Origin and destination must be set on both legs.
		boolean result = true;
		// test only IDs cause ID and name can contain blanks deviations or
		// disturbing parts
		boolean sameOrigin = this.origin.getID().equals(pt.origin.getID());
		boolean sameDestination = this.destination.getID().equals(pt.destination.getID());
		boolean sameDeparturePlannedTime = this.origin.getPlannedTime() == pt.origin.getPlannedTime();
		boolean sameArrivalPlannedTime = this.destination.getPlannedTime() == pt.destination.getPlannedTime();
		boolean sameMot = this.getMot() == pt.getMot();
		boolean sameLineNumber = this.getLineName().equals(pt.getLineName());
		boolean sameTowardsText = true;
		if(this.getTowardsText()!=null)
			sameTowardsText = this.getTowardsText().equals(pt.getTowardsText());
		result = sameOrigin && sameDestination && sameDeparturePlannedTime && sameArrivalPlannedTime && sameMot && sameLineNumber && sameTowardsText;
		return result;
	}

	@Override
	public String toString() {
		return "PartialTrip [destination=" + destination + ", lineID=" + line.getEfaLineID() + ", lineName=" + line.getName() + ", mot=" + mot
				+ ", origin=" + origin + ", route=" + route + ", towardsText=" + towardsText + ", isArtificialInterchange="
				+ isArtificialInterchange + "]";
	}

}
