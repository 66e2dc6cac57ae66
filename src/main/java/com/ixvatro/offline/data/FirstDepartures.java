/*
 * Reads and writes first-departure records, each holding a 4-byte ID, a 2-byte service restriction
 * ID, a 2-byte line ID and a 2-byte launch count. Each launch then adds a signed 2-byte departure
 * time and a 2-byte journey pattern ID. loadFirstDepartures decodes a packed buffer and indexes
 * each record three ways: by ID, by line into a list of IDs, and by service restriction into a
 * line-to-ID table. The inner Trip and Departure classes carry results, and Departure gathers its
 * notes from DataManager, first by trip sequence and otherwise by journey pattern.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

public class FirstDepartures implements IJPDataSerializable {

	public int id;
	public short serviceRestrictionID;
	public short lineID;
	public TripLaunch[] launches = new TripLaunch[0];

	public static void loadFirstDepartures(Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures, Hashtable lineToFirstDepartures, Hashtable<Integer, FirstDepartures> firstDepartures, byte[] b, Integer fdKey) throws MobileOfflineJPException {

		// iterate over bytes, deserialize and store in the Hashtables
		int ix = 0;
	    while (ix < b.length) {

	    	FirstDepartures fd = new FirstDepartures();	
	        ix = fd.deserialize(b, ix);

	        // A null fdKey loads every record; otherwise only the first record with that ID is
	        // indexed, and the loop then stops at the break below.
	        if (fdKey == null || fd.id == fdKey.intValue()) {
	 	        
	        	// create the list of firstDepartures ids for this line if missing
	        	if (lineToFirstDepartures != null) {
	        		
	        		// lineToFirstDepartures is optional; when it is null, the per-line list of IDs
	        		// is skipped.
	        		Short lineKey = new Short(fd.lineID);
	        		
	        		if (lineToFirstDepartures.containsKey(lineKey) == false)
	        			lineToFirstDepartures.put(lineKey, new ArrayList<Integer>());
	        		
	        		ArrayList fds = (ArrayList) lineToFirstDepartures.get(lineKey);
	        		
	        		fds.add(new Integer(fd.id));
	        	}
	        	
	        	// This map is used unconditionally, so it must not be null. Each restriction and
	        	// line pair holds one ID, so a later record for the same pair overwrites the
	        	// earlier one.
	        	if (serviceRestrictionToFirstDepartures.containsKey(fd.serviceRestrictionID)) {
	        		
	        		Hashtable<Short, Integer> lineIdToFdId = serviceRestrictionToFirstDepartures.get(fd.serviceRestrictionID);
		        	lineIdToFdId.put(fd.lineID, fd.id);
	        	
	        	} else {
	        		
	        		Hashtable<Short, Integer> lineIdToFdId = new Hashtable<Short, Integer>();
	        		lineIdToFdId.put(fd.lineID, fd.id);
		        	serviceRestrictionToFirstDepartures.put(fd.serviceRestrictionID, lineIdToFdId);
	        	}
	        	firstDepartures.put(fd.id, fd);
	        	
	        	if (fdKey != null) break;
	        }
	    }
	}
	
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {

		try {

			int ix = index;
		
			this.id = (int) DataConverter.getInstance().getDWORD(b, ix);
		    ix += 4;
			this.serviceRestrictionID = (short) DataConverter.getInstance().getWORD(b, ix);
		    ix += 2;
			this.lineID = (short) DataConverter.getInstance().getWORD(b, ix);
		    ix += 2;
		    
		    // The count passes through a short cast, so only counts up to 32767 keep their value;
		    // a negative result makes the allocation throw, which is reported as an invalid data
		    // format.
		    int depLength = (short) DataConverter.getInstance().getWORD(b, ix);
		    ix += 2;
				    
		    this.launches = null;
		    this.launches = new TripLaunch[depLength];
		    
		    for (int i = 0; i < depLength; i++) {
		    	
		    	this.launches[i] = new TripLaunch();
		    	
		    	this.launches[i].depTime = (short) DataConverter.getInstance().getSignedWORD(b, ix);
			    ix += 2;
				this.launches[i].journeyPatternID = (short) DataConverter.getInstance().getWORD(b, ix);
				ix += 2;
		    }
		    return ix;
	
		} catch (Exception e) {

			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
	}

	public Object getKey() {
		
		return new Integer(this.id);
	}

	public int getRequiredBytes() {
		
		// Eight header bytes for ID, restriction and line, four per launch, and two for the count:
		// three launches need 22 bytes.
		return 8 + (this.launches.length * 4) + 2;
	}

	public byte[] serialize() {

		byte[] b = new byte[getRequiredBytes()];

		int ix = 0;
		
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.id), b, ix);
		ix += 4;
		
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.serviceRestrictionID), b, ix);
		ix += 2;
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.lineID), b, ix);
		ix += 2;
	    
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(this.launches.length), b, ix);
		ix += 2;
	    
		for (int i = 0; i < this.launches.length; i++) {
			
			TripLaunch dep = this.launches[i];
			
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().signedWORDToBytes(dep.depTime), b, ix);
			ix += 2;
			
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(dep.journeyPatternID), b, ix);
			ix += 2;
			
		}
		return b;
	}

    public class TripLaunch {

    	public short depTime;
    	public short journeyPatternID;
    }
    
	public class Trip {

		public long departureTime;
		public long arrivalTime;
		public int originStopID;
		public int destinationStopID;
	
		/**
		 * -1 marks fields that have not been set.
		 */
		public short directionID = -1;
		public int firstDepartureID = -1;
		public short journeyPatternID = -1;
		public int lastStopID = -1;
		public short sequenceNumber = -1;
		
		public String toString() {

			// DataManager splits the combined departureTime into separate date and time integers
			// for the text.
			int date = DataManager.getInstance().getDate(departureTime);
			int time = DataManager.getInstance().getTime(departureTime);
	      
			return "" + date + " " + time + " from " + originStopID + " to " + destinationStopID;
		}
	}

	public class Departure {

		public long departureTime;
		public short lineID;
		public int originStopID;
		public short directionID;
		public String directionTowardsText;		
		public ArrayList notes = new ArrayList();
		
		public short journeyPatternID;
		public int lastStopID;
		
		public int firstDeparturesID;
		public short sequenceNumber;

	      /**
	       * Takes a Departure rather than an Object, so it overloads equals and is not used by
	       * collection lookups. Only time, line, origin stop and direction are compared.
	       */
	      public boolean equals(Departure other)
	      {
	        return ((this.departureTime == other.departureTime)
	                && (this.lineID == other.lineID)
	                && (this.originStopID == other.originStopID)
	                && (this.directionID == other.directionID));
	      }
		
	    /**
	     * Rebuilds notes from scratch. When both firstDeparturesID and sequenceNumber are set and
	     * their note index exists, all its notes are copied without duplicate checks. Otherwise
	     * the notes of every partial route of the journey pattern are merged, skipping any already
	     * present.
	     */
	    public void gatherNotes(DataManager dataMgr) {
	    	
	    	notes.clear();

	        if (this.firstDeparturesID != -1 && this.sequenceNumber != -1) {
	        	
		    	NoteIndex ni = dataMgr.getNoteIndex(this.firstDeparturesID, this.sequenceNumber);
		    	
		    	if (ni != null) {
		    	
		    		ArrayList list = ni.getAllNotes();
		    		notes.addAll(list);
		    		return;
		    	}
	        }
	    	
		    	if (this.journeyPatternID >= 0) {
			    	
			    	JourneyPatternTime jpt = dataMgr.getJourneyPatternTime(this.journeyPatternID);
			    	
			    	// A missing journey pattern leaves the list empty.
			    	if (jpt == null) {
			    		return;
			    	}
			    	for (int i = 0; i < jpt.partialRoutes.length; i++) {

			    		if (jpt.partialRoutes[i].noteIndexID >= 0) {
			    			
			    			NoteIndex ni = dataMgr.getNoteIndex(jpt.partialRoutes[i].noteIndexID);

			    			if (ni != null) {
			    			
				    			ArrayList list = ni.getAllNotes();
			    				
			    				for (int j = 0; j < list.size(); j++) {
			    				
			    					Note note = (Note) list.get(j);
			    					
			    					if (notes.contains(note) == false)
			    						notes.add(note);
			    				}
			    			}
			    		}
			    	}
	    	}
	    }
	  
		public String toString() {

			int date = DataManager.getInstance().getDate(departureTime);
			int time = DataManager.getInstance().getTime(departureTime);
	      
			return "" + date + " " + time + " from " + originStopID + " with " + lineID;
		}
	}
}
