package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;

/**
 * Container for an origin/destination/via information element. Contains information about an object which may be 
 * chosen as an origin/destination/via for the jp query.
 */
public abstract class Odv implements IJPDataSerializable{
	/**
	 * the id of the object represented. ambiguous ids are not supported,
	 * use placeID for disambiguation
	 */
	public int id = -1;
	/**
	 * name of the object
	 */
	public String name = null;

	/**
	 * place id for disambiguation (value has to be set if stop is ambiguous)
	 */
	public short placeId = -1; 

	/**
	 * real x coordinate of the origin/destination/via represented
	 */
	public int realX = -1;	// x coord
	
	/**
	 * real y coordinate of the origin/destination/via represented
	 */
	public int realY = -1;	// y coord

	/**
	 * Converts the Odv to parameter strings for efa query.
	 * 
	 * @param usage Origin/destination/via identifier
	 * @param mapName Optional map name 
	 * @return Parameter string in efa format
	 */
	public String toParameterString(String usage, String mapName) {
		// The query always uses coordinates; id, name and placeId are not used here.
		String s = "";
		{
			s += "type_" + usage + "=coord";
			s += "&";
			// The value is realX:realY:mapName with the colons percent-encoded as %3A. A null
			// mapName is written as the text "null".
			s += "name_" + usage + "=" + realX + "%3A" + realY + "%3A" + mapName;
		}
		return s;
	}

	@Override
	public String toString() {
		return "Odv [id=" + id + ", name=" + name + ", placeId=" + placeId
				+ ", realX=" + realX + ", realY=" + realY + "]";
	}
	
	@Override
	public abstract int deserialize(byte[] b, int index) throws MobileOfflineJPException;
	@Override
	public abstract byte[] serialize();
	@Override
	public abstract int getRequiredBytes();
}
