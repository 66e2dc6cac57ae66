/*
 * Records the interchanges reachable from one source stop, each made of a target stop id and the
 * line that links them, and converts this to and from a byte record. loadStopConnections reads
 * consecutive records from one array and files each under its source stop id. A later record with
 * the same source therefore replaces an earlier one in the table.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

public class StopConnection implements IJPDataSerializable
{
	public class Interchange
	{
		public int stopID;
		public short lineID;
	}
	
	public int sourceStopID;
	public StopConnection.Interchange []interchanges;
	
	public static void loadStopConnections(Hashtable table, byte []data)
	throws MobileOfflineJPException
	{
		int offset = 0;  
		  
		while (offset < data.length)
		{			
			StopConnection stopConn = new StopConnection();			
			offset = stopConn.deserialize(data, offset);
			table.put(new Integer(stopConn.sourceStopID), stopConn);	 
		}
	}

	@Override
	public int deserialize(byte[] data, int offset)
	throws MobileOfflineJPException
	{
		try
		{
			this.sourceStopID = (int)DataConverter.getInstance().getDWORD(data, offset);
			offset += 4;
	   
			short interchangeCount = (short)DataConverter.getInstance().getWORD(data, offset);
			offset += 2;
	   
			// The array is sized from the count before any entry is read, so a truncated record
			// fails inside the loop and is reported as an invalid data format.
			this.interchanges = new Interchange[interchangeCount];
	   
			for (int i = 0; i < interchangeCount; i++)
			{
				int targetStopID = (int)DataConverter.getInstance().getDWORD(data, offset);
				offset += 4;
				
				short lineID = (short)DataConverter.getInstance().getWORD(data, offset);
				offset += 2;
				
				// Interchange is an inner class that is not static, so it has to be created
				// through this enclosing instance.
				this.interchanges[i] = this.new Interchange();
				this.interchanges[i].stopID = targetStopID;
				this.interchanges[i].lineID = lineID;
			}
		}
		catch (Exception ex)
		{
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
  
		return offset;
	}

	@Override
	public Object getKey() {
		return new Integer(this.sourceStopID);
	}

	@Override
	public int getRequiredBytes() {
		// The fixed part is 4 bytes of source id and 2 bytes of count, plus 6 bytes per
		// interchange, so 2 interchanges give 6 + 12 = 18 bytes.
		int numBytes = 4 + 2  + (this.interchanges.length * 6);			
		return numBytes;
	}

	@Override
	public byte[] serialize()
	{
		int offset = 0;
		byte[] bufArray = new byte[getRequiredBytes()];
	
		//Record ID
		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().DWORDToBytes(this.sourceStopID), bufArray, offset);
	
		offset += 4;
	
		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().WORDToBytes(this.interchanges.length), bufArray, offset);
	
		offset += 2;
				
		for (int i=0; i<this.interchanges.length; i++)
		{
			DataConverter.getInstance().insertIntoArray(
					DataConverter.getInstance().DWORDToBytes(this.interchanges[i].stopID), bufArray, offset);
	
			offset += 4;
				
			DataConverter.getInstance().insertIntoArray(
					DataConverter.getInstance().WORDToBytes(this.interchanges[i].lineID), bufArray, offset);
	
			offset += 2;
				
		}
	
		return bufArray;
	}

}
