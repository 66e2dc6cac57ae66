package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Calendar;
import java.util.Vector;

public class ServiceRestrictions implements IJPDataSerializable 
{

 // public data members
 public short id;
 /**
  * Each int holds one month of day bits, in order from the start month.
  */
 public int[]validity;
 
 /**
  * The records are parsed from the given offset to the end of the data and appended in order, so
  * duplicate ids are kept.
  */
 public static void loadServiceRestrictions(byte [] data, int offset, Vector entries)
 throws MobileOfflineJPException
 {
  while (offset < data.length)
  {
  	ServiceRestrictions serviceRestrictions = new ServiceRestrictions();
    offset = serviceRestrictions.deserialize(data, offset);
  
    entries.addElement(serviceRestrictions);
  }
 }
 
 @Override
 public int deserialize(byte[] data, int offset)
 throws MobileOfflineJPException
 {
  try
  {
	id = (short)DataConverter.getInstance().getWORD(data, offset);
    offset += 2;

    // The count is a single byte, so at most 255 months can be stored. A record takes 3 + 4 ×
    // count bytes.
    int validityCount = DataConverter.getInstance().getUnsignedByte(data[offset++]);
    validity = new int[validityCount];
  
    for (int i = 0; i < validityCount; i++)
    {
	  validity[i] = (int)DataConverter.getInstance().getDWORD(data, offset);
	  offset += 4;
	}
  }
  catch (Exception ex)
  {
   throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
  }
  
  return offset;
 }

@Override
public Object getKey() 
{
	return new Short(this.id);
}

@Override
public int getRequiredBytes() 
{
	int numBytes = 2 + 1 + 4 * this.validity.length;
	return numBytes;
}

/**
 * Dates are integers in the form yyyymmdd. Each int covers the days from the start's day of month
 * on, and the day bit index is the number of days since then.
 * Example: start 20240110 with date 20240315 gives monthDiff 2 and bit 5.
 */
public boolean isValidOnDate(int date, int startDate)
{
	// A date before the start is never valid.
	if (date-startDate < 0) return false;

	int offset = (date % 100) - (startDate % 100);
	
	// This only reduces values above 32. A value of exactly 32 reaches the shift, and an int shift
	// uses only the low five bits, so 32 tests bit 0.
	while (offset > 32)
	{
		 offset -= 32;
	}
	
	long currentData = 0;
	
	int monthDiff = (date/100%100) - (startDate/100%100);
	int yearDiff = (date/10000) - (startDate/10000);
	
	monthDiff += (yearDiff * 12);

	// A day of month before the start's day still belongs to the bits of the month before, e.g.
	// start 20240110 with date 20240305 gives monthDiff 1 and bit 24 (29 days in February).
	if (offset < 0)
	{
		Calendar month = Calendar.getInstance();
		month.set(date/10000, date/100%100 - 1, 1);
		while (offset < 0)
		{
			month.add(Calendar.MONTH, -1);
			offset += month.getActualMaximum(Calendar.DAY_OF_MONTH);
			monthDiff--;
		}
	}

	if (monthDiff < this.validity.length)
	{
		currentData = this.validity[monthDiff];
		// Bit 31 makes the int negative, so the "> 0" test is false for that day.
		return ((currentData & (1 << offset)) > 0);
	}
	else
	{
		return false;
	}

}

@Override
public byte[] serialize() 
{
	int offset = 0;
	byte[] bufArray = new byte[getRequiredBytes()];

	//Record ID
	DataConverter.getInstance().insertIntoArray(
			DataConverter.getInstance().WORDToBytes(this.id), bufArray, offset);
	
	offset += 2;

	bufArray[offset++] = (byte)validity.length;

	for (int i = 0; i < validity.length; i++)
	{
		DataConverter.getInstance().insertIntoArray(
				DataConverter.getInstance().DWORDToBytes(this.validity[i]), bufArray, offset);
			
		offset += 4;
				
	}
	
	return bufArray;
}

@Override
public String toString() 
{
	String restrictionStr = "";
	
	for (int i=0; i<validity.length; i++)
	{
		restrictionStr += Integer.toBinaryString(validity[i]);
		
		if (i < (validity.length-1))
		{
			restrictionStr += ", ";
		}
	}
	
	return restrictionStr;
}
	
};
