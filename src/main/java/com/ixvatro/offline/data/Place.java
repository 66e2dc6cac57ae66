/*
 * Holds a place with a 2-byte id and a name, and reads and writes it as a byte record made of the
 * id, one length byte and the encoded name. loadPlaces scans a byte array record by record. It
 * either fills a table with every place or stops at the one whose id matches the given key.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Place implements IJPDataSerializable 
{
 // public data members
 public short id;
 public String name;

 public static Place loadPlaces(Hashtable table, byte []data, Short key)
 throws MobileOfflineJPException
 {
   int offset = 0;
   Place place = null;
  
   while (offset < data.length)
   {
  	 place = new Place();
     offset = place.deserialize(data, offset);
   
     // With a null key, every place is stored and null is returned after the full scan. With a
     // key, only the match is stored, and it is returned at once without reading the later
     // records.
     if ((key == null) || (key.shortValue() == place.id))
     {
		 table.put(new Short(place.id), place);	 
		 
		 if (key != null)
		 {
			 return place;
		 }
     }
	}
  
	return null;
 }
 
 @Override
 public int deserialize(byte[] data, int offset)
 throws MobileOfflineJPException
 {
   int length;
      
   try
   {
 	this.id = (short)DataConverter.getInstance().getDWORD(data, offset);
    offset += 2;
   
    length = DataConverter.getInstance().getUnsignedByte(data[offset++]);
     
    this.name = new String(data, offset, length, DataManager.DATA_ENCODING);
   
   }
   catch (Exception ex)
   {
  	throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
   }
  
  // This is the offset just past the name, where the next record begins; loadPlaces needs it to
  // advance.
  return offset+length;
 }

@Override
public Object getKey() 
{
	return new Short(this.id);
}

@Override
public int getRequiredBytes() 
{
	// The fixed part is 2 bytes of id plus 1 length byte, so a name that encodes to 4 bytes needs
	// 7 bytes in total.
	int numBytes = 3; 	
	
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
			DataConverter.getInstance().WORDToBytes(this.id), bufArray, offset);
	
	offset += 2;
	
	//Name length and name
	try 
	{
		bufArray[offset] = (byte) this.name.getBytes(DataManager.DATA_ENCODING).length;
		offset++;
		
		DataConverter.getInstance().insertIntoArray(this.name.getBytes(DataManager.DATA_ENCODING), bufArray, offset);
		offset += this.name.getBytes(DataManager.DATA_ENCODING).length;
	} 
	catch (UnsupportedEncodingException e) 
	{
		e.printStackTrace();
	}

	return bufArray;
}
};
