/*
 * Holds a stop with its id, name, place id, the ids of the lines that serve it and two
 * coordinates, and converts it to and from a byte record. loadStops reads consecutive records from
 * one array, and each deserialize returns the start of the next record. Each stop is filed under
 * an Integer of its id, which is the same key getKey returns. serialize writes the fields in the
 * order deserialize reads them, into a buffer sized by getRequiredBytes, so these three methods
 * must change together.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Stop extends Odv 
{
	/**
	 * Both constructors set this to an empty array, so isServedByLine, getRequiredBytes and
	 * serialize can read its length without meeting null.
	 */
	public short []servingLines;
	
	public Stop(int id, String name, short placeID)
	{
		super();
		
		this.servingLines = new short[0];
		this.id = id;
		this.name = name;
		this.placeId = placeID;
	}
	
	public Stop()
	{
		super();
		
		this.servingLines = new short[0];
	}
	
	/**
	 * Each call copies the lines into an array one element longer, so adding n lines costs time
	 * quadratic in n. The order in which lines are added is kept.
	 */
	public void addServingLine(short lineID)
	{
		short[]newServ = new short[this.servingLines.length + 1];
		
		for (int i=0; i<this.servingLines.length; i++)
		{
			newServ[i] = this.servingLines[i];
		}
		
		newServ[this.servingLines.length] = lineID;
		this.servingLines = newServ;
	}
	
	public static void loadStops(Hashtable table, byte []data)
	throws MobileOfflineJPException
	{
		int offset = 0;
		  
		while (offset < data.length)
		{			
			Stop stop = new Stop();			
			offset = stop.deserialize(data, offset);
			table.put(new Integer(stop.id), stop);	 
		}
	}
 
	@Override
	public int deserialize(byte[] data, int offset)
	throws MobileOfflineJPException
	{
		int length;

		try
		{
			this.id = (int)DataConverter.getInstance().getDWORD(data, offset);
			offset += 4;

			length = DataConverter.getInstance().getUnsignedByte(data[offset++]);
			this.name = new String(data, offset, length, DataManager.DATA_ENCODING);
			offset += length;
	   
			this.placeId = (short)DataConverter.getInstance().getWORD(data, offset);
			offset += 2;

			// The line count is a 2-byte field, unlike the 1-byte counts in POI, and it matches
			// the two bytes that serialize writes for it.
			int servingLineCount = DataConverter.getInstance().getWORD(data, offset);
			offset += 2;

			this.servingLines = new short[servingLineCount];

			for (int i = 0; i < servingLineCount; i++)
			{
				short lineID = (short)DataConverter.getInstance().getWORD(data, offset);
				offset += 2;

				this.servingLines[i] = lineID;
			}

			this.realX = (int)DataConverter.getInstance().getDWORD(data, offset);
			offset += 4;
	   
			this.realY = (int)DataConverter.getInstance().getDWORD(data, offset);
			offset += 4;

		}
		catch (Exception ex)
		{
			// Any failure, including reading past the end of a truncated array, is reported as an
			// invalid data format. Stops that loadStops stored before the failure stay in the
			// table.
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
		//4 bytes id + 1 byte name length + 2 bytes place + 2 bytes line count + 8 bytes coordinates + 2 bytes per serving line

		int numBytes = 8 + 1 + 4 + 4 + (this.servingLines.length * 2); 	

		try 
		{
			numBytes +=  this.name.getBytes(DataManager.DATA_ENCODING).length;
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}

		// A name that encodes to 5 bytes with 3 serving lines gives 17 + 6 + 5 = 28 bytes.
		return numBytes;
	}
	
	/**
	 * Scans servingLines linearly. Duplicate entries added by addServingLine do no harm, because
	 * the first match returns true.
	 */
	public boolean isServedByLine(short lineID)
	{
		for (int i=0; i<this.servingLines.length; i++)
		{
			if (this.servingLines[i] == lineID)
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public byte[] serialize() 
	{
		int offset = 0;
		byte[] bufArray = new byte[getRequiredBytes()];

		//Record ID
		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().DWORDToBytes(this.id), bufArray, offset);
	
		offset += 4;
	
		//Name length and name
		try 
		{
			// deserialize reads this byte back unsigned, so the name must encode to at most 255
			// bytes.
			bufArray[offset] = (byte) this.name.getBytes(DataManager.DATA_ENCODING).length;
			offset++;
		
			DataConverter.getInstance().insertIntoArray(this.name.getBytes(DataManager.DATA_ENCODING), bufArray, offset);
			offset += this.name.getBytes(DataManager.DATA_ENCODING).length;
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}

	
		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().WORDToBytes(this.placeId), bufArray, offset);
	
		offset += 2;
		
		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().WORDToBytes(this.servingLines.length), bufArray, offset);
	
		offset += 2;

		//serving lines
		for (int i=0; i<this.servingLines.length; i++)
		{
			short line = this.servingLines[i];
			
			//Line ID
			DataConverter.getInstance().insertIntoArray(
					DataConverter.getInstance().WORDToBytes((int) line), bufArray, offset);
		
			offset += 2;
		}
	
		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().DWORDToBytes(this.realX), bufArray, offset);
	
		offset += 4;

		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().DWORDToBytes(this.realY), bufArray, offset);
	
		offset += 4;
	
		return bufArray;
	}

	@Override
	public String toParameterString(String var, String routeID) 
	{
		String params = "";
		params += "type_" + var + "=stop";
		params += "&";
		// A stop is referenced by its id alone, without the extra colon-separated fields that a
		// POI adds.
		params += "name_" + var + "=" + this.id;
		
		return params;
	}
};
