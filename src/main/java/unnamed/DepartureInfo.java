/*
 * Holds one departure's name, time, track, destination and operator, with empty or zero defaults;
 * the protected fields are filled by subclasses or code in the same package.
 */
package unnamed;

import java.util.Calendar;

public class DepartureInfo {
	protected String name = "";
	protected long timeMillis = 0;
	protected int track = 0;
	protected String destination = "";
	protected String operator = "";
	
	public String getName() {
		return name;
	}
	/**
	 * Builds a new Calendar on each call, so a caller changing it never alters the stored
	 * milliseconds.
	 */
	public Calendar getTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		return calendar;
	}
	public int getTrack() {
		return track;
	}
	public String getDestination() {
		return destination;
	}
	public String getOperator() {
		return operator;
	}
	
}
