package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * A JourneyPatternTime describes the structure of stops between two interchange
 * stops (note: interchange stop may also be first/last stop).
 * 
 */
public class JourneyPatternTime implements IJPDataSerializable {

	/**
	 * journey pattern time id
	 */
	public short id;

	/**
	 * partial routes of this journey pattern time
	 */
	public PartialRoute[] partialRoutes = new PartialRoute[0];

	/**
	 * inner class for partial routes
	 * 
	 */
	public class PartialRoute {
		/**
		 * direction id of partial route
		 */
		public short directionId;

		/**
		 * index to note (optional)
		 */
		public short noteIndexID = 0;

		/**
		 * stop ids
		 */
		public int[] stops = new int[0];

		/**
		 * wait duration in minutes (corresponding to its stop)
		 */
		public byte[] waitDuration = new byte[0];

		/**
		 * travel duration in minutes (corresponding to its stop)
		 */
		public byte[] duration = new byte[0];
	}

	/**
	 * Creates JourneyPatternTime objects and inserts them into given hash
	 * table. If selectTimeId is given, only the JourneyPatternTime with the
	 * ID will be inserted.
	 * 
	 * @param journeyPatternTimes Hashtable to insert JourneyPatternTime time objects
	 * @param data Raw data from which journey pattern time objects shall be created
	 * @param selectTimeId Optional JourneyPatternTime ID
	 * @throws MobileOfflineJPException
	 */
	public static void loadJourneyPatternTimes(Hashtable journeyPatternTimes, byte[] data, Short selectTimeId) throws MobileOfflineJPException {
		// Records are packed back to back, so each deserialize call returns the offset where the
		// next record starts; a truncated last record throws the data-format exception instead of
		// stopping early.
		int ix = 0;
		while (ix < data.length) {
			JourneyPatternTime jpt = new JourneyPatternTime();
			ix = jpt.deserialize(data, ix);
			// With a selected ID the scan stops at the first match, so later duplicates are
			// ignored; without one, a later record with the same ID replaces the earlier entry in
			// the table.
			if (selectTimeId == null ||
					selectTimeId.shortValue() == jpt.id) {
				journeyPatternTimes.put(new Short(jpt.id), jpt);
				if (selectTimeId != null) {
					break;
				}
			}
		}
	}

	/**
	 * Adds a partial route to this JourneyPatternTime
	 * 
	 * @param pr
	 */
	public void addPartialRoute(PartialRoute pr) {
		// The array grows by copying on every add, so each call costs time proportional to the
		// routes already held.
		PartialRoute[] v = new PartialRoute[partialRoutes.length + 1];
		for (int i = 0; i < partialRoutes.length; i++) {
			v[i] = partialRoutes[i];
		}
		v[partialRoutes.length] = pr;
		partialRoutes = v;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#deserialize(byte[], int)
	 */
	@Override
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {
		DataConverter dataConverter = DataConverter.getInstance();
		try {
			int ix = index;
			// Layout per record: id (2), partial route count (1), then per route direction (2),
			// note index (2, signed), stop count (1), and 6 bytes per stop. getRequiredBytes and
			// serialize must follow the same order.
			this.id = (short)dataConverter.getWORD(b, ix);
			ix += 2;

			// The count is one unsigned byte, so at most 255 partial routes and 255 stops per
			// route can be read.
			int numPartialRoutes = dataConverter.getUnsignedByte(b[ix]);
			ix++;
			this.partialRoutes = null;
			this.partialRoutes = new PartialRoute[numPartialRoutes];
			for (int i = 0; i < numPartialRoutes; i++) {
				PartialRoute pr = new PartialRoute();
				pr.directionId = (short)dataConverter.getWORD(b, ix);
				ix += 2;

				pr.noteIndexID = (short)dataConverter.getSignedWORD(b, ix);
				ix += 2;

				int numStops = dataConverter.getUnsignedByte(b[ix]);
				ix++;
				pr.stops = new int[numStops];
				pr.duration = new byte[numStops];
				pr.waitDuration = new byte[numStops];
				for (int j = 0; j < numStops; j++) {
					pr.stops[j] = (int) dataConverter.getDWORD(b, ix);
					ix += 4;

					// Minutes are stored unsigned but kept in a Java byte, so values from 128 to
					// 255 read back as negative numbers in the duration sums.
					pr.waitDuration[j] = (byte)dataConverter.getUnsignedByte(b[ix]);
					ix++;

					pr.duration[j] = (byte)dataConverter.getUnsignedByte(b[ix]);
					ix++;
				}
				this.partialRoutes[i] = pr;
			}
			return ix;
		} catch (Exception e) {
			// Any read past the end of the buffer, or any other read failure, is reported as a
			// single data-format error.
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	/**
	 * Given a stop id this method returns the id of the direction which
	 * continues with a stop 
	 * 
	 * @param stopID A stop ID
	 * @return Direction ID of direction continuing to given stop
	 */
	public short getDirectionAtStop(int stopID) {
		for (int i = 0; i < partialRoutes.length; i++) {
			final PartialRoute pr = partialRoutes[i];
			for (int j = 0; j < pr.stops.length; j++) {
				if (pr.stops[j] == stopID) {
					return pr.directionId;
				}
			}
		}
		// The first route containing the stop wins; -1 means the stop is not on this pattern.
		return -1;
	}

	/**
	 * Calculates the journey time from a first stop to a second stop.
	 * 
	 * @param firstStopID Identifier of first stop
	 * @param secondStopID Identifier of last stop
	 * @param isArrival True if stop times are arrival times, false otherwise (departure times).
	 * @return Time in minutes to start travel
	 */
	public short getDurationTo(int firstStopID, int secondStopID, boolean isArrival) {
		// dur is the running time from the start of the pattern to the current stop: the sum of
		// wait plus travel for every stop before it.
		short s = -1, dur = 0;
		boolean firstStopPassed = false;
		int ix = 0;
		final PartialRoute[] partialRoutes = this.partialRoutes;
		for (int i = 0; i < partialRoutes.length; i++) {
			final PartialRoute pr = partialRoutes[i];
			final int stops[] = pr.stops;
			for (int j = 0; j < stops.length; j++) {
				if (stops[j] == firstStopID) {
					firstStopPassed = true;
					// s is the departure offset from the first stop, i.e. its arrival offset plus
					// its wait. Example: waits 0,2 and travels 5,3 give dur 5 at the second stop
					// and s = 7.
					s = (short) (dur + pr.waitDuration[j]);
					// no second stop given, we have a "departure" and the stop is not the last one on the route
					if (secondStopID < 0 && !isArrival && (j < stops.length-1 || i < partialRoutes.length-1)) {
						return s;
					}					
				} else if (stops[j] == secondStopID) {
					// If the second stop comes before the first one, -1 is returned. Arrival times
					// use the accumulated arrival offset, while departure times keep s, the
					// departure offset of the first stop.
					s = (firstStopPassed ? (isArrival ? dur : s) : (short) -1);
					return s;
				}
				ix++;
				dur += pr.waitDuration[j] + pr.duration[j];
			}
		}
		s = -1;
		return s;
	}

	/**
	 * @param stopID A stop ID
	 * @return Stop index of stop with given stop ID
	 */
	public int getIndexOf(int stopID) {
		// The index counts stops across all partial routes in order, so stops shared between
		// consecutive routes are counted once per occurrence.
		int ix = 0;
		for (int i = 0; i < partialRoutes.length; i++) {
			PartialRoute pr = partialRoutes[i];
			for (int j = 0; j < pr.stops.length; j++) {
				int sID = pr.stops[j];				
				if (sID == stopID) {
					return ix;
				}
				ix++;
			}
		}
		return -1;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#getKey()
	 */
	@Override
	public Object getKey() {
		return new Short(id);
	}

	/**
	 * @return Optional. ID of last stop on the route or -1 if no stop is on the route
	 */
	public int getLastStopID() {
		try {			
			int numPR = this.partialRoutes.length;
			// Walks backwards past partial routes with no stops, so trailing empty routes are
			// skipped.
			for (int i = numPR - 1; i >= 0; i--) {
				int numStops = 0;
				if (this.partialRoutes[i].stops != null) {
					numStops = this.partialRoutes[i].stops.length;
				}
				int j = numStops - 1;
				if (j >= 0) {
					return this.partialRoutes[i].stops[j];  
				}
			}
		}
		catch (Exception e) { 
			// partial route index or stop index out of bound
		}
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#getRequiredBytes()
	 */
	@Override
	public int getRequiredBytes() {
		// Must match the byte layout written by serialize and read by deserialize.
		int length = 3; // timeid + number of partial routes
		for (int i = 0; i < this.partialRoutes.length; i++) {
			PartialRoute pr = partialRoutes[i];
			// directionId + noteIndexID + number of stops
			length += 2 + 2 + 1; 
			// stop id + wait duration + duration
			length += pr.stops.length * (4 + 1 + 1); 
		}
		return length;
	}

	/**
	 * Calculates the time at a stop
	 * 
	 * @param firstStopID Identifier of first stop
	 * @param tripDepartureTime Departur time of trip
	 * @param secondStopID Identifier of last stop
	 * @param isArrival True if stop times are arrival times, false otherwise (departure times).
	 * @return Time in milliseconds since Jan. 1, 1970, midnight GMT
	 */
	public long getTimeAt(int firstStopID, long tripDepartureTime, int secondStopID, boolean isArrival) {
		short dur = getDurationTo(firstStopID, secondStopID, isArrival);
		// -1 from getDurationTo becomes Long.MAX_VALUE, so an unreachable stop sorts after every
		// real time. Example: 7 minutes adds 420000 ms.
		return (dur == -1 ? Long.MAX_VALUE : tripDepartureTime + dur * 60 * 1000);
	}

	/**
	 * Tests if first and second stop IDs lie in correct route sequence.
	 *
	 * @param firstStopID Identifier of first stop
	 * @param secondStopID Identifier of last stop
	 * 
	 * @return true, if correct sequence
	 */
	public boolean isRightSequence(int firstStopID, int secondStopID) {
		// An occurrence of the second stop before any occurrence of the first stop makes the
		// sequence wrong, even if the first stop appears later.
		boolean firstStopPassed = false;
		for (int i = 0; i < partialRoutes.length; i++) {
			PartialRoute pr = partialRoutes[i];
			for (int j = 0; j < pr.stops.length; j++) {
				if(pr.stops[j] == secondStopID && !firstStopPassed) {
					return false;
				} else if (pr.stops[j] == secondStopID && firstStopPassed) {
					return true;
				} else if (pr.stops[j] == firstStopID) {
					firstStopPassed = true;
				}
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixvatro.offline.data.IJPDataSerializable#serialize()
	 */
	@Override
	public byte[] serialize() {
		DataConverter dataConverter = DataConverter.getInstance();
		byte[] b = new byte[this.getRequiredBytes()];
		int ix = 0;

		dataConverter.insertIntoArray(DataConverter.getInstance().WORDToBytes(this.id), b, ix);
		ix += 2;

		// Counts are written as single bytes, so more than 255 routes or stops would be truncated
		// and could not be read back correctly.
		b[ix] = (byte) this.partialRoutes.length;
		ix++;

		for (int i = 0; i < this.partialRoutes.length; i++) {
			PartialRoute pr = this.partialRoutes[i];
			int numStops = pr.stops.length; 

			dataConverter.insertIntoArray(dataConverter.WORDToBytes(pr.directionId), b, ix);
			ix += 2;

			dataConverter.insertIntoArray(dataConverter.signedWORDToBytes(pr.noteIndexID), b, ix);
			ix += 2;

			b[ix] = (byte) numStops;
			ix++;

			for (int j = 0; j < numStops; j++) {
				dataConverter.insertIntoArray(dataConverter.DWORDToBytes(pr.stops[j]), b, ix);
				ix += 4;

				b[ix] = pr.waitDuration[j];
				ix++;

				b[ix] = pr.duration[j];
				ix++;
			}
		}
		return b;
	}
}
