package unnamed;

/**
 * One row of the connection detail list. rowType: 1 departure, 2 line, 3 info, 4 arrival,
 * 5 change (arrival merged with the next departure), 15 intermediate stop.
 */
public class ConnectionListItem {
	/**
	 * rowType decides which of the fields below a row uses. Rows of type 5 carry both segment and
	 * nextSegment.
	 */
	public int rowType;
	public TripSegment segment;
	public TripSegment nextSegment;

	public String startName;
	public String destinationName;
	public String departureTime;
	public String departureDate;
	public String arrivalTime;
	public String arrivalDate;
	public String realtimeDepartureTime;
	public String realtimeDepartureDate;
	public String realtimeArrivalTime;
	public String realtimeArrivalDate;

	public String lineName;
	public String direction;
	public int typeId;
	public int iconResId;
	public String legText;
	public String infoText;
	public boolean infoExpanded;
}
