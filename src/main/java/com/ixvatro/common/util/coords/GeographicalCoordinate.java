/*
 * An abstract geographic position that keeps a height and declares latitude and longitude access
 * in radians. Subclasses decide how the two angles are stored.
 */
package com.ixvatro.common.util.coords;

public abstract class GeographicalCoordinate {

	protected double height = 0.0;
	
	GeographicalCoordinate(){
		
	}
	
	GeographicalCoordinate(double height){
		this.height = height;
	}
	
	GeographicalCoordinate(GeographicalCoordinate coord){
		this.height = coord.height;
	}
	
	
	public double getHeight() {
		return height;
	}
	
	public void setHeight(double height) {
		this.height = height;
	}
	
	public abstract double getRadLatitude();
	
	public abstract double getRadLongitude();
	
	public abstract void setRadLatitude(double radLatitude);
	
	public abstract void setRadLongitude(double radLongitude);
	
	
	
}
