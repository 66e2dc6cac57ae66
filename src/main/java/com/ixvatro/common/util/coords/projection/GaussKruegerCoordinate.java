/*
 * Mutable Gauss-Krüger position with a copy constructor. The projection code feeds in and reads
 * out heightValue as northing and rightValue as easting. It passes height through as the vertical
 * value.
 */
package com.ixvatro.common.util.coords.projection;

public class GaussKruegerCoordinate {

	double heightValue;
	double rightValue;
	double height;

	public GaussKruegerCoordinate() {
	}
	
	public GaussKruegerCoordinate(double heightValue, double rightValue, double height) {
		this.heightValue = heightValue;
		this.rightValue = rightValue;
		this.height = height;
	}
	
	public GaussKruegerCoordinate(GaussKruegerCoordinate objectToCopy) {
		this.heightValue = objectToCopy.heightValue;
		this.rightValue = objectToCopy.rightValue;
		this.height = objectToCopy.height;
	}


	public double getHeight() {
		return height;
	}

	public double getHeightValue() {
		return heightValue;
	}

	public double getRightValue() {
		return rightValue;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setHeightValue(double heightValue) {
		this.heightValue = heightValue;
	}

	public void setRightValue(double rightValue) {
		this.rightValue = rightValue;
	}

}
