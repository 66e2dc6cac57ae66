/*
 * Reads and writes direction records, each made of a 2-byte ID, a 1-byte unsigned length, and that
 * many bytes of description text in DataManager.DATA_ENCODING. loadDirections either fills a table
 * keyed by the boxed short ID or, when given a key, returns only the matching direction.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Direction implements IJPDataSerializable {

	public short id;
	public String description;

	public static Direction loadDirections(Hashtable table, byte[] b, Short key) throws MobileOfflineJPException {

		// iterate over bytes, deserialize and store in the Hashtable,
		// or return the single direction matching the given key
	    int ix = 0;
	    while (ix < b.length) {
	    	
	    	Direction d = new Direction();
	        ix = d.deserialize(b, ix);
	        
	        // With a key, the first match is returned at once and nothing is stored. If none
	        // matches, the method returns null, as it also does after filling the table.
	        if (key == null || key.shortValue() == d.id) {
	        	
	        	if (key != null) return d;
	        	
	        	table.put(new Short(d.id), d);
	        }
	    }
	    return null;
	}

	public Direction() {
		
		
	}
	
	public Direction(short id, String description) {

		this.id = id;
		this.description = description;
	}

	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {

	    DataConverter dataConverter = DataConverter.getInstance();
		int ix = index;

		int descLength;
		
		try {

			this.id = (short) dataConverter.getWORD(b, ix);
		    ix += 2;
			
		    // The length is read unsigned, so descriptions of up to 255 encoded bytes round-trip;
		    // serialize writes the length as a single byte.
		    descLength = dataConverter.getUnsignedByte(b[ix]);
		    ix += 1;
		                          		    
	    	this.description = new String(dataConverter.getSubArray(b, ix, descLength), DataManager.DATA_ENCODING);
		    

		    ix += descLength;  
		} catch (Exception e) {

        	throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
        
        return ix;
	}

	public Object getKey() {
		return new Short(this.id);
	}

	public int getRequiredBytes() {

		// Two ID bytes, then the encoded text, then one length byte: six encoded bytes make 9. If
		// the encoding is unsupported, only the stack trace is printed and the text is not
		// counted.
		int count = 2;
		try {

			count += this.description.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		count += 1;
		return count;
	}

	public byte[] serialize() {
		
	    DataConverter dataConverter = DataConverter.getInstance();
		byte[] b = new byte[getRequiredBytes()];
		
		int ix = 0;
		
		dataConverter.insertIntoArray(dataConverter.WORDToBytes(this.id), b, ix);
		ix += 2;
		
		try {
		
	        b[ix] = (byte) this.description.getBytes(DataManager.DATA_ENCODING).length;
	        ix += 1;
	        
			dataConverter.insertIntoArray(this.description.getBytes(DataManager.DATA_ENCODING), b, ix);	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		return b;
	}
}
