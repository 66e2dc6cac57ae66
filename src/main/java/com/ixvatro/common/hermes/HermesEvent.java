/*
 * Wraps an event code, a payload and a millisecond timestamp for the Hermes event flow. The static
 * create factory sets each known code's payload shape and rejects unknown codes, while the
 * two-argument constructor accepts any code and payload unchecked. The no-argument constructor
 * fills a per-instance name table indexed by event code, which eventTypeName and toString use for
 * logging. The timestamp defaults to creation time, except that position updates take the fix time
 * of their Location.
 */
package com.ixvatro.common.hermes;

import android.location.Location;

import java.util.Date;

public class HermesEvent {

	public static final int HERMES_EVENT_POSITION_UPDATE = 0;

	public static final int HERMES_EVENT_TIMER_UPDATE = 2;

	public static final int HERMES_EVENT_NEW_TRIP_SELECTED = 3;

	public static final int HERMES_EVENT_SYSTEM_CLOCK_CHANGED = 4;

	public static final int HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER = 5;

	public static final int HERMES_EVENT_TRIP_EVENT_CHANGED = 6;

	public static final int HERMES_EVENT_UPDATE_INTERVAL_SET = 7;

	public static final int HERMES_EVENT_ROUTE_DEVIATION = 8;

	public static final int HERMES_EVENT_SCHEDULED_RUNNABLE = 9;

	/**
	 * data must hold at least as many elements as the chosen case reads, or
	 * ArrayIndexOutOfBoundsException is thrown; every case except position update and new trip
	 * selected keeps only data[0] as the payload.
	 */
	public static HermesEvent create(int event, Object... data) {
		HermesEvent result = new HermesEvent();
		switch (event) {

		case HERMES_EVENT_POSITION_UPDATE: {
			result.setEvent(HermesEvent.HERMES_EVENT_POSITION_UPDATE);
			// The whole varargs array becomes the payload, and index 1 must be a Location; e.g.
			// create(0, x, loc) gives data {x, loc} and time loc.getTime().
			result.setData(data);
			Location loc = (Location) data[1];
			result.setTime(loc.getTime());
			break;
		}
		case HERMES_EVENT_TIMER_UPDATE: {
			result.setEvent(HermesEvent.HERMES_EVENT_TIMER_UPDATE);
			result.setData(data[0]);
			break;
		}
		case HERMES_EVENT_NEW_TRIP_SELECTED: {
			result.setEvent(HermesEvent.HERMES_EVENT_NEW_TRIP_SELECTED);
			// A fresh two-element array is stored, so any arguments past the second are dropped.
			result.setData(new Object[] { data[0], data[1] });
			break;
		}
		case HERMES_EVENT_SYSTEM_CLOCK_CHANGED: {
			result.setEvent(HermesEvent.HERMES_EVENT_SYSTEM_CLOCK_CHANGED);
			result.setData(data[0]);
			break;
		}
		case HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER: {
			result.setEvent(HermesEvent.HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER);
			result.setData(data[0]);
			break;
		}
		case HERMES_EVENT_TRIP_EVENT_CHANGED: {
			result.setEvent(HermesEvent.HERMES_EVENT_TRIP_EVENT_CHANGED);
			result.setData(data[0]);
			break;
		}
		case HERMES_EVENT_UPDATE_INTERVAL_SET: {
			result.setEvent(HermesEvent.HERMES_EVENT_UPDATE_INTERVAL_SET);
			result.setData(data[0]);
			break;
		}
		case HERMES_EVENT_ROUTE_DEVIATION: {
			result.setEvent(HermesEvent.HERMES_EVENT_ROUTE_DEVIATION);
			result.setData(data[0]);
			break;
		}

		case HERMES_EVENT_SCHEDULED_RUNNABLE: {
			result.setEvent(HermesEvent.HERMES_EVENT_SCHEDULED_RUNNABLE);
			result.setData(data[0]);
			break;
		}

		default: {
			throw new IllegalArgumentException(
					"Given event type is unknown: " + event);
		}
		}

		// Only the payload is checked, so a null data[0] in a single-element case ends here; the
		// position and new-trip cases always store an array and never fail this test.
		if (result.getData() == null) {
			throw new IllegalStateException(
					"Either no data or no event type.");
		}

		// data is non-null at this point, which toString relies on when it calls data.getClass().
		android.util.Log.d("HermesEvent", "Created event: " + result);
		return result;
	}

	/**
	 * Length 10 so that every code from 0 to 9 has an entry; a new event code needs a matching
	 * slot here.
	 */
	private String[] debuggingNames;

	/**
	 * The event.
	 */
	int eventType;

	/**
	 * Some data. object.
	 */
	Object data = null;

	/**
	 * Time.
	 */
	long time = System.currentTimeMillis();

	/**
	 * Constructor.
	 */
	public HermesEvent() {
		// The array is indexed by event type. Index 1 has no constant.
		debuggingNames = new String[10];
		debuggingNames[0] = "POSITION_UPDATE_ACCURATE";
		debuggingNames[1] = "POSITION_UPDATE_INACCURATE";
		debuggingNames[2] = "TIMER_UPDATE";
		debuggingNames[3] = "NEW_TRIP_SELECTED";
		debuggingNames[4] = "SYSTEM_CLOCK_CHANGED";
		debuggingNames[5] = "CURRENT_TRIP_EVENT_SELECTED_BY_USER";
		debuggingNames[6] = "HERMES_EVENT_TRIP_EVENT_CHANGED";
		debuggingNames[7] = "HERMES_EVENT_UPDATE_INTERVAL_SET";
		debuggingNames[8] = "HERMES_EVENT_ROUTE_DEVIATION";
		debuggingNames[9] = "HERMES_EVENT_SCHEDULED_RUNNABLE";

	}

	/**
	 * Creates a new HermesEvent.
	 * 
	 * @param event
	 *            the event.
	 * @param data
	 *            some data. Can be <code>null</code>
	 */
	public HermesEvent(int event, Object data) {
		// Runs the no-argument constructor first so the name table exists before the fields are
		// set.
		this();
		this.eventType = event;
		this.data = data;
		this.time = System.currentTimeMillis();
	}

	/**
	 * No bounds check: a value outside 0..9 throws ArrayIndexOutOfBoundsException. The
	 * one-argument overload falls back to a placeholder.
	 */
	public String eventTypeName() {
		return debuggingNames[eventType];
	}

	public String eventTypeName(int eventType) {
		// Codes outside the table, e.g. 12 or -1, return the placeholder instead of throwing.
		if (eventType >= 0 && eventType < debuggingNames.length)
			return debuggingNames[eventType];
		else
			return "EVENT_TYPE_UNKNOWN"; 
	}
	
	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @return the event
	 */
	public int getEvent() {
		return eventType;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * @param event
	 *            the event to set
	 */
	public void setEvent(int event) {
		this.eventType = event;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		// Uses the bounds-checked name lookup so unknown codes still print, but requires non-null
		// data because data.getClass() is called.
		return "HermesEvent [event=" + eventTypeName(eventType) + "|"
				+ new Date(time) + "| data: " + data.getClass() + " " + data;
	}

}
