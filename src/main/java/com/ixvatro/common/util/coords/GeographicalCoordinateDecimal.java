/*
 * Stores latitude and longitude as plain decimal degrees and converts to and from radians on each
 * get or set. Height is kept by the base class.
 */
package com.ixvatro.common.util.coords;

public class GeographicalCoordinateDecimal extends GeographicalCoordinate {

	private double latitude = 0.0;
	private double longitude = 0.0;
	
	
	
	/**
	 * Converts GeographicalCoordinateDegMinSec to GeographicalCoordinateDecimal
	 */
	public static GeographicalCoordinateDecimal degMinSec2Decimal(GeographicalCoordinateDegMinSec geographicCoord) {
		// The constructor takes longitude before latitude, so longitude is converted first here.
		// The height is copied over unchanged.
		return new GeographicalCoordinateDecimal(GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(geographicCoord.getLongitude()), GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(geographicCoord.getLatitude()),geographicCoord.getHeight());
	}
	
	
	public GeographicalCoordinateDecimal() {
		
	}

	public GeographicalCoordinateDecimal(double longitude, double latitude){
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public GeographicalCoordinateDecimal(double longitude, double latitude, double height){
		super(height);
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public GeographicalCoordinateDecimal(GeographicalCoordinateDecimal coord){
		super(coord);
		this.longitude = coord.longitude;
		this.latitude = coord.latitude;
		
	
	}

	public double getLatitude() {
		return latitude;
	}


	public double getLongitude() {
		return longitude;
	}


	@Override
	public double getRadLatitude() {
		// For example, 180 degrees gives PI and -90 gives -PI/2. Nothing limits the stored degrees
		// to a range.
		return Math.PI * latitude / 180;
	}


	@Override
	public double getRadLongitude() {
		return Math.PI * longitude / 180;
	}


	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}


	@Override
	public void setRadLatitude(double radLatitude) {
		// This is the inverse of getRadLatitude, so PI/2 gives about 90 degrees, within
		// floating-point rounding.
		this.latitude = radLatitude*180 / Math.PI;
	}


	@Override
	public void setRadLongitude(double radLongitude) {
		this.longitude = radLongitude*180 / Math.PI;
		
	}
	
	
	
	
	
	
}
