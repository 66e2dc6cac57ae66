/*
 * Decodes and encodes records that map one stop to a list of other stop IDs. Each record is a
 * 4-byte stop ID, a 1-byte count, then one 4-byte ID per entry. loadAssignedStops walks a packed
 * buffer, using the offset each deserialize call returns as the start of the next record, and
 * stores every record in the table under its boxed stopID.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

public class AssignedStop implements IJPDataSerializable {

	public int stopID = -1;
	public int[] assignedStops;
	
	public static void loadAssignedStops(Hashtable table, byte[] b) throws MobileOfflineJPException {

		// iterate over bytes, deserialize and store in the Hashtable
		int ix = 0;
	    while (ix < b.length) {

	    	AssignedStop as = new AssignedStop();	
	        ix = as.deserialize(b, ix);
	        // A later record with the same stopID replaces the earlier one, and an empty buffer
	        // leaves the table untouched.
	        table.put(new Integer(as.stopID), as);
	    }
	}

	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {

		try {

			int ix = index;
			
			this.stopID = (int) DataConverter.getInstance().getDWORD(b, ix);
			ix += 4;
			
			// The count byte is read signed, so values above 127 turn negative, the array
			// allocation throws, and the catch reports it as an invalid data format.
			int num = (int) b[ix];
			ix += 1;
			
			this.assignedStops = new int[num];
			for (int i = 0; i < num; i++) {
				
				this.assignedStops[i] = (int) DataConverter.getInstance().getDWORD(b, ix);
				ix += 4;
			}
			return ix;		
		}
	    catch (Exception e) {
	    	
	    	throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
	    }
	}

	public Object getKey() {

		return new Integer(this.stopID);
	}

	public int getRequiredBytes() {

		// Four ID bytes and one count byte, plus four per entry: three assigned stops need 17
		// bytes.
		return (this.assignedStops.length*4) + 5;
	}

	public byte[] serialize() {

		byte[] b = new byte[getRequiredBytes()];
		
		int ix = 0;
		
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.stopID), b, ix);
		ix += 4;

        b[ix] = (byte) this.assignedStops.length;
        ix += 1;
        
		for (int i = 0; i < this.assignedStops.length; i++) {
			
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(this.assignedStops[i]), b, ix);
			ix += 4;
		}
		return b;
	}
}
