/*
 * Stores latitude and longitude as degree-minute-second value objects. Every radian get or set
 * passes through decimal degrees using the static converters on the value class. Height is kept by
 * the base class.
 */
package com.ixvatro.common.util.coords;

public class GeographicalCoordinateDegMinSec extends GeographicalCoordinate {

	
	private GeographicalCoordinateDegMinSecValue latitude = new GeographicalCoordinateDegMinSecValue(0,0,0.0);
	private GeographicalCoordinateDegMinSecValue longitude = new GeographicalCoordinateDegMinSecValue(0,0,0.0);
	
	public GeographicalCoordinateDegMinSec(){
	
	}
	
	public GeographicalCoordinateDegMinSec(GeographicalCoordinateDegMinSec coord) {
		super(coord);
		// Only the references are copied, so the copy and the source share the same value objects.
		// A setter called on one of those objects changes both coordinates.
		this.longitude = coord.longitude;
		this.latitude = coord.latitude;
	}
	
	public GeographicalCoordinateDegMinSec(GeographicalCoordinateDegMinSecValue longitude, GeographicalCoordinateDegMinSecValue latitude, double height) {
		
		super(height);
		// The given value objects are stored, not copied, so changes the caller makes to them
		// later show up here.
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public GeographicalCoordinateDegMinSecValue getLatitude() {
		return latitude;
	}

	public GeographicalCoordinateDegMinSecValue getLongitude() {
		return longitude;
	}

	@Override
	public double getRadLatitude() {
		// Going through DegMinSec2Decimal means a degree of 0 with negative minutes and seconds
		// still gives a negative angle.
		double decimalLatitude = GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(latitude);
		double radLatitude = Math.PI * decimalLatitude / 180;
		return radLatitude;
	}

	@Override
	public double getRadLongitude() {
		double decimalLongitude = GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(longitude);
		double radLongitude= Math.PI * decimalLongitude / 180;
		return radLongitude;
	}

	public void setLatitude(GeographicalCoordinateDegMinSecValue latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(GeographicalCoordinateDegMinSecValue longitude) {
		this.longitude = longitude;
	}

	
	@Override
	public void setRadLatitude(double radLatitude) {
		double decimalLatitude = radLatitude * 180 / Math.PI;
		// A new value object replaces the old one, so any object shared with another coordinate is
		// left unchanged.
		this.latitude = GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(decimalLatitude);
	}

	
	@Override
	public void setRadLongitude(double radLongitude) {
		double decimalLongitude = radLongitude * 180 / Math.PI;
		this.longitude = GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(decimalLongitude);
		
	}
	
	
	
}
