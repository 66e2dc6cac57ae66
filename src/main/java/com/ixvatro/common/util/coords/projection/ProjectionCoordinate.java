/*
 * Mutable holder for a projected point. The projections in this package put easting in xValue and
 * northing in yValue, and pass height through unchanged. The fields are package-private, so
 * classes in this package can reach them directly.
 */
package com.ixvatro.common.util.coords.projection;

/**
 * This class represents coordinates of a given Projection
 */
public class ProjectionCoordinate  {
	double xValue;
	double yValue;
	double height;
	
	public ProjectionCoordinate() {
	}
	
	public ProjectionCoordinate(double xValue, double yValue, double height) {
		this.xValue = xValue;
		this.yValue = yValue;
		this.height = height;
	}

	public double getHeight() {
		return height;
	}

	public double getXValue() {
		return xValue;
	}

	public double getYValue() {
		return yValue;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setXValue(double xValue) {
		this.xValue = xValue;
	}

	public void setYValue(double yValue) {
		this.yValue = yValue;
	}

}
