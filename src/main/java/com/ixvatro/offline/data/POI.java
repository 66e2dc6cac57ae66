/*
 * Holds a point of interest with its 2-byte id, its name and a list of nearby stops with walk
 * times, and converts it to and from a flat byte record. loadPOIs walks a byte array record by
 * record; each deserialize returns the offset where the next record starts, and the POI is filed
 * in a table under its id. serialize fills a buffer sized by getRequiredBytes in the same field
 * order that deserialize reads. toParameterString renders the POI as query parameters.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class POI extends Odv {
	/**
	 * Stays -1 until set, and is emitted as the middle field of the name parameter in
	 * toParameterString.
	 */
	public int omc = -1;
	
	public class AssignedStop 
	{
		public int stopID;
		public byte walkTime;
	}
	
	/**
	 * Elements are AssignedStop instances. deserialize clears the list before refilling it, so a
	 * reused POI does not keep stops from an earlier record.
	 */
	public Vector assignedStops = new Vector();
	
	
 public POI()
 {
 }
 
 public POI(short id, String name)
 {
  	this.id = id;
  	this.name = name;
  	
 }
 
 public void addAssignedStop(int stopID, byte walkTime)
 {
	AssignedStop assignedStop = new AssignedStop();
	assignedStop.stopID = stopID;
	assignedStop.walkTime = walkTime;
  	assignedStops.addElement(assignedStop);
 }
 
 public static void loadPOIs(Hashtable table, byte []data)
 throws MobileOfflineJPException
 {
  int offset = 0;
  
  // Relies on deserialize always advancing the offset. A truncated final record throws and ends
  // the load, and the POIs read before it stay in the table.
  while (offset < data.length)
  {
  	POI poi = new POI();
	offset = poi.deserialize(data, offset);
	table.put(new Short((short)poi.id), poi);
  }
 }
 
 @Override
 public int deserialize(byte[] data, int offset)
 throws MobileOfflineJPException
 {
  try
  {
   int length;
  
    id = (short)DataConverter.getInstance().getWORD(data, offset);
    offset += 2;
   
    length = DataConverter.getInstance().getUnsignedByte(data[offset++]);
    name = new String(data, offset, length, DataManager.DATA_ENCODING);
    offset += length;

    
    int assignedStopsCount = DataConverter.getInstance().getUnsignedByte(data[offset++]);
    assignedStops.removeAllElements();
    
    for (int i = 0; i < assignedStopsCount; i++)
    {
     AssignedStop assignedStop =  new AssignedStop();
    
	 assignedStop.stopID = (int)DataConverter.getInstance().getDWORD(data, offset);
	 offset += 4;
    
	 // The value is read unsigned and then narrowed, so walk times of 128–255 are held as negative
	 // bytes. serialize writes the same byte back, so the value survives a round trip.
	 assignedStop.walkTime = (byte)DataConverter.getInstance().getUnsignedByte(data[offset++]);
     assignedStops.addElement(assignedStop);
	}
  }
  
  catch (Exception ex)
  {
   ex.printStackTrace();
   throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
  }
  
  return offset;
 }

@Override
public Object getKey() 
{
	return new Integer(this.id);
}

@Override
public int getRequiredBytes() 
{
	// The fixed part is 2 bytes of id, 1 byte of name length and 1 byte of stop count, and each
	// stop adds 5. A name that encodes to 3 bytes with 2 stops needs 4 + 10 + 3 = 17 bytes.
	int numBytes = 3 + 1; 	
	numBytes +=  this.assignedStops.size() * 5;
	
	try 
	{
		numBytes +=  this.name.getBytes(DataManager.DATA_ENCODING).length;
	} 
	catch (UnsupportedEncodingException e) 
	{
		e.printStackTrace();
	}

	return numBytes;
}

@Override
public byte[] serialize() 
{
	int offset = 0;
	byte[] bufArray = new byte[getRequiredBytes()];

	//Record ID
	DataConverter.getInstance().insertIntoArray(
			DataConverter.getInstance().WORDToBytes((short) this.id), bufArray, offset);
	
	offset += 2;
	
	//Name length and name
	try 
	{
		// Only the low 8 bits of the length are kept, so the name must encode to at most 255 bytes
		// for deserialize to read it back correctly.
		bufArray[offset] = (byte) this.name.getBytes(DataManager.DATA_ENCODING).length;
		offset++;
		
		DataConverter.getInstance().insertIntoArray(this.name.getBytes(DataManager.DATA_ENCODING), bufArray, offset);
		offset += this.name.getBytes(DataManager.DATA_ENCODING).length;
	} 
	catch (UnsupportedEncodingException e) 
	{
		e.printStackTrace();
	}

	//number of assigned stops
	bufArray[offset++] = (byte) this.assignedStops.size();

	//assigned stops
	for (int i=0; i<this.assignedStops.size(); i++)
	{
		AssignedStop assignedStop = (AssignedStop)this.assignedStops.elementAt(i);
		
		//Stop ID
		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().DWORDToBytes(assignedStop.stopID), bufArray, offset);
		offset += 4;

		//Walk times
		bufArray[offset++] = assignedStop.walkTime;
		
	}
	
	return bufArray;
}

@Override
public String toParameterString(String var, String routeID) 
{
	String params = "";
	params += "type_" + var + "=poiID";
	params += "&";
	// %3A is a percent-encoded colon, so the value is id, omc and -1 joined by colons, for example
	// 42%3A-1%3A-1 for id 42 with omc unset.
	params += "name_" + var + "=" + this.id + "%3A" + this.omc + "%3A-1";
	
	return params;
}
};
