/*
 * Mutable holder for one EOS location, made up of an identifier, a name, an Android Location, an
 * int type and a region. EOSUptradeProductData uses it for start, via and destination. The fields
 * are null until set, or 0 for the type, and the getters return the stored references without
 * copying them.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import android.location.Location;

/**
 * 
 * This class is a generic for all integrations of EOS backend systems
 *
 */

public class EOSUptradeLocation {
	private String tmsIdentifier;
	private String tmsName;
	private Location tmsLocation;
	private int tmsType;
	private String tmsRegion;
	
	
	public Location getTMSGeoLocation() {
		return tmsLocation;
	}
	
	public String getTMSIdentifier() {
		return tmsIdentifier;
	}
	
	public String getTMSName() {
		return tmsName;
	}
	
	public String getTMSRegion() {
		return tmsRegion;
	}
	
	public int getTMSType() {
		return tmsType;
	}
	
	public void setTMSIdentifier(String tmsIdentifier) {
		this.tmsIdentifier = tmsIdentifier;
	}
	
	public void setTMSLocation(Location tmsLocation) {
		this.tmsLocation = tmsLocation;
	}
	
	public void setTMSName(String tmsName) {
		this.tmsName = tmsName;
	}
	
	public void setTMSRegion(String tmsRegion) {
		this.tmsRegion = tmsRegion;
	}
	
	public void setTMSType(int tmsType) {
		this.tmsType = tmsType;
	}
}
