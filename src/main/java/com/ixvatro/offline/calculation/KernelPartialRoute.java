/*
 * Represents one leg of a route: its origin, destination, departure and arrival stamps and line,
 * plus internal indices used to look up notes and direction text. After setInternalIndices and the
 * public fields are set, gatherAdditionalInformation fills notes and directionTowardsText from the
 * DataManager. toString formats the leg. A static counter tallies constructed instances, which
 * DumpCallStatistics prints.
 */
package com.ixvatro.offline.calculation;

import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.Stop;

import java.util.ArrayList;

public class KernelPartialRoute {
		/**
		 * Counts constructions rather than live objects, because the constructor only increments
		 * it.
		 */
		public static int instanceCount = 0;
		
		/**
		 * Both stamps default to Long.MAX_VALUE until the leg is filled in.
		 */
		public long arrivalStamp = Long.MAX_VALUE;
		public long departureStamp = Long.MAX_VALUE;
		public Odv destination = null;
		/**
		 * A value of -1 here and in the other IDs marks the index as unknown, and the gather
		 * methods then skip the matching lookup.
		 */
		public short directionID = -1;
		private String directionTowardsText = null;
		public int firstDeparturesID = -1;
		public short journeyPatternID = -1;
		public int lastStopID = -1;
		public Line line = null;
		private final String motLabel = null;
		/**
		 * Raw list of Note objects that gatherNotes clears and refills on each call.
		 */
		public ArrayList notes = new ArrayList(); //of type Note
		public Odv origin = null;
		private short sequenceNumber = -1;
		
		
		public static void DumpCallStatistics() {
			System.out.println("***MEM: #KernelPartialRoute=" + instanceCount);
		}
		
		public  KernelPartialRoute() {
			instanceCount++;
		}
				
		public void gatherAdditionalInformation(DataManager dataMgr) {
			gatherNotes(dataMgr);
			
			// Prefer the direction's description; fall back to the last stop's name only when the
			// description is missing or empty and lastStopID is set.
			Direction dir = dataMgr.getDirection(directionID);
			directionTowardsText = (dir != null) ? dir.description : null;
			if ( ((directionTowardsText == null) || (directionTowardsText.length() == 0)) && (lastStopID != -1)) {
				Stop last = dataMgr.getStop(lastStopID);
				if (last != null) {
					directionTowardsText = last.name;
				}
			}
		}
		
		public void gatherNotes(DataManager dataMgr) {
			notes.clear();
			
			// Notes tied to this specific departure take priority: when that index exists, its
			// notes are copied unchanged and the return skips the journey-pattern fallback.
			if ( (firstDeparturesID != -1) && (sequenceNumber != -1) ) {
				NoteIndex ni = dataMgr.getNoteIndex(firstDeparturesID, sequenceNumber);
				if (ni != null) {
					ArrayList list = ni.getAllNotes();
					notes.addAll(list);
					return;
				}
			}
			
			//fall back to the notes of the journey pattern
			if (journeyPatternID >= 0) {
				JourneyPatternTime jpt = dataMgr.getJourneyPatternTime(journeyPatternID);
				if (jpt != null) {
					for (int i = 0; i < jpt.partialRoutes.length; i++) {
						// Negative noteIndexID means the segment has no notes.
						if (jpt.partialRoutes[i].noteIndexID >= 0) {
							NoteIndex ni = dataMgr.getNoteIndex(jpt.partialRoutes[i].noteIndexID);
							if (ni != null) {
								ArrayList list = ni.getAllNotes();
								for (int j = 0; j < list.size(); j++) {
									Note note = (Note)list.get(j);
									
									// Segments of one journey pattern can share notes, so
									// contains() (equals-based) keeps each note once; a note on
									// segments 0 and 2 is added a single time.
									if (notes.contains(note) == false) notes.add(note);
								}
							}
						}
					}
				}
			}
		}
		
		
		public String getDirectionTowardsText() {
			return directionTowardsText;
		}
		
		
		public String getMotLabel() {
			// Falls back to the line's name when no label is set, giving null for a leg without a
			// line.
			return (motLabel != null) ? motLabel : ( (line != null) ? line.name : null);
		}
		
		
		//-----------------------------------------------------------------------------------
		//--------------------------- additional access methods -----------------------------
		//-----------------------------------------------------------------------------------
		
		public void setDirectionTowardsText(String directionTowards) {
			directionTowardsText = directionTowards;
		}
		
		/**
		 * These keys drive gatherNotes, so set them before calling gatherAdditionalInformation.
		 */
		public void setInternalIndices(int firstDepartureID, short sequenceNumber, short journeyPatternID) {
			this.firstDeparturesID = firstDepartureID;
			this.sequenceNumber = sequenceNumber;
			this.journeyPatternID = journeyPatternID;
		}
		
		
		public String toString() {
			DataManager dataMgr = DataManager.getInstance();
			
			String depTime = dataMgr.getDate(departureStamp) + " " + dataMgr.getTime(departureStamp);
			String arrTime = dataMgr.getDate(arrivalStamp) + " " + dataMgr.getTime(arrivalStamp);
			
			String s = depTime + " - " + arrTime + " ";
			
			if (origin != null) {
				s += origin.name;
			} else {
				s += "unknown";
			}
			s += " -> ";
			if (destination != null) {
				s += destination.name;
			} else {
				s += "unknown";
			}
			s += " with ";
			if (line != null) {
				s += line.name;
			} else {
				// A leg with no line is printed as "IT".
				s += "IT";
			}
			
			return s;
		}
	}
