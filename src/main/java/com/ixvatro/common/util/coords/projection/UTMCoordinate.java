/*
 * Holds one UTM position as a mutable value: hemisphere, zone number, easting, northing and
 * height. It performs no conversion or validation; every field is set either by the full
 * constructor, the copy constructor, or the setters, and the no-argument constructor leaves
 * hemisphere null and the numbers zero.
 */
package com.ixvatro.common.util.coords.projection;

public class UTMCoordinate {

	/**
	 * Package-private, unlike the other fields, so same-package code can read and set it without
	 * the accessors.
	 */
	UTMHemisphereType hemisphere;
	
	private double northValue;
	
	private short utmZone;
	
	private double eastValue;
	
	private double height;

	public UTMCoordinate() {
		super();
	}	
	
	
	/**
	 * Copies all five fields; a null argument raises NullPointerException.
	 */
	public UTMCoordinate(UTMCoordinate coord) {
		super();
		this.hemisphere = coord.hemisphere;
		this.northValue = coord.northValue;
		this.utmZone = coord.utmZone;
		this.eastValue = coord.eastValue;
		this.height = coord.height;
	}

	public UTMCoordinate(UTMHemisphereType hemisphere, double northValue, short utmZone, double eastValue, double height) {
		super();
		this.hemisphere = hemisphere;
		this.northValue = northValue;
		this.utmZone = utmZone;
		this.eastValue = eastValue;
		this.height = height;
	}


	public double getEastValue() {
		return eastValue;
	}


	public double getHeight() {
		return height;
	}


	public UTMHemisphereType getHemisphere() {
		return hemisphere;
	}


	public double getNorthValue() {
		return northValue;
	}


	public short getUtmZone() {
		return utmZone;
	}


	public void setEastValue(double eastValue) {
		this.eastValue = eastValue;
	}


	public void setHeight(double height) {
		this.height = height;
	}


	public void setHemisphere(UTMHemisphereType hemisphere) {
		this.hemisphere = hemisphere;
	}


	public void setNorthValue(double northValue) {
		this.northValue = northValue;
	}


	public void setUtmZone(short utmZone) {
		this.utmZone = utmZone;
	}
}
