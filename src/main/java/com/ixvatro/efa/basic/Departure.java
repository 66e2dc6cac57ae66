package com.ixvatro.efa.basic;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Departure implements Serializable {
	/**
	 * Final and always present. Planned and real-time departure times are stored on this point,
	 * not on the Departure itself.
	 */
	private final Odv departurePoint = new Odv();

	private String fromText = null;

	private boolean isArrival = false;
	private boolean isOutfall = false;
	private boolean isRealtimeMonitored = false;

	private Line line = new Line();
	private int mot = -1;

	private ArrayList<Long> nextRealtimeDepartures = null;

	private long nextRealtimeDeparturesRequestStamp = -1;

	private final ArrayList<Odv> nextStops = new ArrayList<Odv>();

	private final ArrayList<Note> notes = new ArrayList<Note>();

	private Departure parentDeparture = null;
	private String platform = null;

	private final ArrayList<Report> reports = new ArrayList<Report>();

	private String towardsText = null;

	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();

	public Departure() {
	}

	/**
	 * Initializes a departure object from a departure info of the offline
	 * gtfs-kernel.
	 * 
	 * @param kernelDeparture
	 *            The departuer info from the offline kernel
	 */
	public Departure(
			FirstDepartures.Departure kernelDeparture) {
		
		// origin stop
		Stop os = DataManager.getInstance().getStop(kernelDeparture.originStopID);
		if(os != null) {
			// The stop id is turned into text with "" + os.id. If the stop is unknown, the point
			// keeps no name, place or coordinates, but it still receives the times.
			departurePoint.setAsStop(os.name, "" + os.id);
			
			Place p = DataManager.getInstance().getPlace(os.placeId);
			if(p != null)
				departurePoint.setPlaceName(p.name);
		}
		
		// The offline data has a single time, so real-time and planned are set equal.
		departurePoint.setRealTime(kernelDeparture.departureTime);
		departurePoint.setPlannedTime(kernelDeparture.departureTime);
		
		if(os != null) {
			departurePoint.setCoordX(os.realX);
			departurePoint.setCoordY(os.realY);
		}

		// Called before the line fields are set, so the line's destination is filled even when the
		// line lookup fails.
		setTowardsText(kernelDeparture.directionTowardsText);
		
		com.ixvatro.offline.data.Line l = DataManager.getInstance().getLine(kernelDeparture.lineID);
		if(l != null){
			// setLineID writes into the Line through setFromEfaID. A plain numeric id has no ":"
			// parts, so that call changes nothing, and only the name is applied.
			setLineID("" + l.id);
			setLineName(l.name);
			
			// map the kernel mot to the configured mot, if a mapping exists
			int mot = l.getMot();
			// An I18n entry "Offline_Mot_<n>" remaps the kernel mot, for example "Offline_Mot_3"
			// mapping to "5". The value must parse as an int, or parseInt throws
			// NumberFormatException.
			String key = "Offline_Mot_" + mot;
			if(I18n.has(key))
				mot = Integer.parseInt(I18n.get(key));
			
			setMot(mot);
		}
	}

	/**
	 * This overloads equals rather than overriding equals(Object), so collections and hash maps do
	 * not use it. A null fromText on this side matches any fromText. The departure point id must
	 * be non-null on this side.
	 */
	public boolean equals(Departure departure2) {
		return (getPlannedDepartureTime() == departure2
				.getPlannedDepartureTime())
				&& getLine().equals(departure2.getLine())
				&& (fromText == null || fromText.equals(departure2.fromText))
				&& getDeparturePoint().getID().equals(
						departure2.getDeparturePoint().getID());
	}

	/**
	 * Get the departure point as stop.
	 * 
	 * @return Departure point.
	 */
	public Odv getDeparturePoint() {
		return departurePoint;
	}

	public String getFromText() {
		return fromText;
	}

	/**
	 * Gets all additional attributes which occurred in the efa result but could
	 * not be directly mapped to a class field.
	 * 
	 * @return name-value pairs of all attributes attached to this object
	 */
	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public Line getLine() {
		return line;
	}

	/**
	 * The id is composed from the Line's parts, so it has the form net:branchline:ext:dir:proj.
	 */
	public String getLineID() {
		return line.getEfaLineID();
	}

	public String getLineName() {
		return line.getName();
	}

	public Report getMostImportantReport() {
		Report rep = null;

		// Reports that reference a note are preferred. The full list is used only if none of them
		// does.
		List<Report> repList = new ArrayList<Report>();
		for (Report r : getReports())
			if (r.getReferencedNote() != null)
				repList.add(r);
		if (repList.isEmpty())
			repList = getReports();
		// Priority order is CANCELED, then HEAVILY_DELAYED, then the first report. A later
		// CANCELED always replaces an earlier pick. Returns null when there are no reports, and
		// getContent must be non-null.
		for (Report r : repList) {
			if (rep == null)
				rep = r;
			else if (r.getContent().equals("CANCELED"))
				rep = r;
			else if (r.getContent().equals("HEAVILY_DELAYED")
					&& !rep.getContent().equals("CANCELED"))
				rep = r;
		}

		return rep;
	}

	/**
	 * Gets the means of transport of this departure.
	 * 
	 * @return the means of transport, -1 if not set
	 */
	public int getMot() {
		return mot;
	}

	/**
	 * Gets the next real-time departures.
	 * 
	 * @return the next real-time departures
	 */
	public ArrayList<Long> getNextRealtimeDepartures() {
		return nextRealtimeDepartures;
	}

	/**
	 * The time (UTC) when the next departure stamp was fetched.
	 * 
	 * @return The time when the next departure stamp was fetched
	 */
	public long getNextRealtimeDeparturesRequestStamp() {
		return nextRealtimeDeparturesRequestStamp;
	}

	/**
	 * Get the next stops this train will/has pass through.
	 * 
	 * @return Array list of the next stops.
	 */
	public ArrayList<Odv> getNextStops() {
		return nextStops;
	}

	/**
	 * Gets all notes of the departure which contain infos a User might be
	 * interested in, but which are not disruption information.
	 * 
	 * @return additional information a User might be interested in for this
	 *         departure.
	 */
	public ArrayList<Note> getNotes() {
		return notes;
	}

	public Departure getParentDeparture() {
		return parentDeparture;
	}

	/**
	 * Get the planned departure time. Should be available for all departures
	 * (real-time monitored or not).
	 * 
	 * @return Planned departure time.
	 */
	public long getPlannedDepartureTime() {
		return departurePoint.getPlannedTime();
	}

	public String getPlatform() {
		return platform;
	}

	/**
	 * Get the real-time departure time. Not always available. Of course if the
	 * departure is real-time monitored, then the real-time departure time can
	 * be different from the planned departure time.
	 * 
	 * @return Real-time departure time.
	 */
	public long getRealtimeDepartureTime() {
		return departurePoint.getRealTime();
	}

	public ArrayList<Report> getReports() {
		return reports;
	}

	public String getTowardsText() {
		return towardsText;
	}

	public boolean isArrival() {
		return isArrival;
	}

	public boolean isOutfall() {
		return isOutfall;
	}

	/**
	 * Indicates if this departure is real-time monitored.
	 * 
	 * @return True if this departure is real-time monitored, otherwise false.
	 */
	public boolean isRealtimeMonitored() {
		return isRealtimeMonitored;
	}

	public void setArrival(boolean isArrival) {
		this.isArrival = isArrival;
	}

	public void setFromText(String stopText) {
		this.fromText = stopText;
	}

	/**
	 * Replaces the additional attributes attached to this object
	 * 
	 * @param attributes
	 *            name-value pairs to attach.
	 */
	public void setGenericAttributes(HashMap<String, String> attributes) {
		// Stores the given map itself rather than a copy, and it may be null.
		genericAttributes = attributes;
	}

	public void setLine(Line line) {
		// Replaces the shared Line. Later calls to setLineID, setLineName and setTowardsText write
		// into the new object.
		this.line = line;
	}

	public void setLineID(String efaLineID){
		line.setFromEfaID(efaLineID);
	}

	public void setLineName(String lineName) {
		line.setName(lineName);
	}

	/**
	 * Sets the means of transport for the departure.
	 * 
	 * @param mot
	 *            the means of transport
	 */
	public void setMot(int mot) {
		this.mot = mot;
	}

	/**
	 * Sets the next real-time departures.
	 * 
	 * @param nextRealtimeDepartures
	 *            the next real-time departures
	 */
	public void setNextRealtimeDepartures(
			ArrayList<Long> nextRealtimeDepartures) {
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}

	/**
	 * Set The time (UTC) when the next departure stamp was fetched.
	 * 
	 * @param nextRealtimeDeparturesRequestStamp
	 *            The time when the next departure stamp was fetched
	 */
	public void setNextRealtimeDeparturesRequestStamp(
			long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}

	public void setOutfall(boolean isOutfall) {
		this.isOutfall = isOutfall;
	}

	public void setParentDeparture(Departure parent) {
		this.parentDeparture = parent;
	}

	public void setPlannedDepartureTime(long departureTime) {
		this.departurePoint.setPlannedTime(departureTime);
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setRealtimeDepartureTime(long rtDepartureTime) {
		departurePoint.setRealTime(rtDepartureTime);
	}

	public void setRealtimeMonitored(boolean isRealtimeMonitored) {
		this.isRealtimeMonitored = isRealtimeMonitored;
	}

	public void setTowardsText(String towardsText) {
		this.towardsText = towardsText;
		// Also written to the line, so the line's destination follows towardsText.
		line.setDestination(towardsText);
	}
}
