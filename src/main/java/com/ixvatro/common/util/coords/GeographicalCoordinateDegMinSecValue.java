package com.ixvatro.common.util.coords;

/**
 * One angle split into whole degrees, whole minutes and seconds; the sign is carried by degree,
 * or by minutes and seconds when degree is 0.
 */
public class GeographicalCoordinateDegMinSecValue {

	int degree = 0;
	int minutes = 0;
	double seconds = 0.0;
	
	
	/**
	 * Converts a single coordinate value from decimal representation to Deg, Min Sec representation
	 */
	public static GeographicalCoordinateDegMinSecValue Decimal2DegMinSec(double coordDecimalValue) {
		GeographicalCoordinateDegMinSecValue coordDegMinSecValue = new GeographicalCoordinateDegMinSecValue();
		
		// Positive values round down to whole degrees, e.g. 48.5 gives 48 deg, 30 min, 0 sec.
		if (coordDecimalValue > 0 ) {
			coordDegMinSecValue.setDegree((int) Math.floor(coordDecimalValue));
			coordDegMinSecValue.setMinutes((int) Math.floor((coordDecimalValue - coordDegMinSecValue.getDegree())*60));
			coordDegMinSecValue.setSeconds((coordDecimalValue - coordDegMinSecValue.getDegree() - coordDegMinSecValue.getMinutes()/60.0)*3600);
		} else {
			// Zero and negative values round toward zero, so -48.5 gives degree -48; adding the
			// negative degree to the absolute value gives the fraction 0.5, which is 30 min.
			coordDegMinSecValue.setDegree((int) Math.ceil(coordDecimalValue));
			coordDegMinSecValue.setMinutes((int) Math.floor((Math.abs(coordDecimalValue) + coordDegMinSecValue.getDegree())*60));
			coordDegMinSecValue.setSeconds((Math.abs(coordDecimalValue) + coordDegMinSecValue.getDegree() - coordDegMinSecValue.getMinutes()/60.0)*3600);
			// There is no degree -0, so a value between -1 and 0 keeps its sign in minutes and
			// seconds, e.g. -0.5 gives 0 deg, -30 min, 0 sec.
			if (coordDegMinSecValue.getDegree() == 0 && coordDecimalValue < 0) {
				coordDegMinSecValue.setMinutes(-coordDegMinSecValue.getMinutes());
				coordDegMinSecValue.setSeconds(-coordDegMinSecValue.getSeconds());
			}
		}
		
		
		return coordDegMinSecValue;
	}
	
	/**
	 * Converts a single coordinate value from Deg, Min, Sec representation to decimal representation
	 */
	public static double DegMinSec2Decimal(GeographicalCoordinateDegMinSecValue coordDegMinSecValue) {
		double coordDecimalValue;
		
		// With degree 0 the sign is in minutes and seconds, so they are added, e.g.
		// Decimal2DegMinSec(-0.5) gives 0 deg -30 min, which converts back to -0.5.
		if (coordDegMinSecValue.getDegree() >= 0) {
			coordDecimalValue = coordDegMinSecValue.getDegree() + coordDegMinSecValue.getMinutes()/60.0 + coordDegMinSecValue.getSeconds()/3600.0;
		} else {
			// Minutes and seconds are unsigned, so they are subtracted when degree is negative;
			// -48 deg 30 min gives -48.5.
			coordDecimalValue = coordDegMinSecValue.getDegree() - coordDegMinSecValue.getMinutes()/60.0 - coordDegMinSecValue.getSeconds()/3600.0;
		}
		return coordDecimalValue;
	}

	public GeographicalCoordinateDegMinSecValue() {
		this.degree = 0;;
		this.minutes = 0;;
		this.seconds = 0.0;
		
	}
	
	public GeographicalCoordinateDegMinSecValue(int degree, int minutes, double seconds) {
		this.degree = degree;
		this.minutes = minutes;
		this.seconds = seconds;
		
	}
	
	/**
	 * Copy constructor; the fields are primitives, so the copy is independent.
	 */
	public GeographicalCoordinateDegMinSecValue(GeographicalCoordinateDegMinSecValue coord) {

		this.degree = coord.degree;
		this.minutes = coord.minutes;
		this.seconds = coord.seconds;
		
	}
	
	
	public int getDegree() {
		return degree;
	}
	public int getMinutes() {
		return minutes;
	}
	public double getSeconds() {
		return seconds;
	}
	public void setDegree(int degree) {
		this.degree = degree;
	}
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	public void setSeconds(double seconds) {
		this.seconds = seconds;
	}
	
	

	
	
	
}
