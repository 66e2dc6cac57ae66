/*
 * A point kind of Odv whose key is its inherited id boxed as an Integer, with a type label that
 * defaults to "coord" and can be changed through setType.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;

public class CoordinatePoint extends Odv {

	String type = "coord";
	
	public int deserialize(byte[] b, int index) throws MobileOfflineJPException {

		return 0;
	}

	public Object getKey() {

		return new Integer(this.id);
	}

	public int getRequiredBytes() {

		return 0;
	}

	@Override
	public byte[] serialize() {
		
		return null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
