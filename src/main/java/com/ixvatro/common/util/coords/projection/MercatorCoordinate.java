package com.ixvatro.common.util.coords.projection;

/**
 * This class represents a coordinate of a Mercator projection
 */
public class MercatorCoordinate {

	/**
	 * North and east are in the units of the ellipsoid's equatorial radius.
	 */
	private double northValue;
	private double eastValue;
	private double height;

	public MercatorCoordinate() {
	}
	
	/**
	 * Argument order is north, east, height, so callers holding x/y pass y first.
	 */
	public MercatorCoordinate(double northValue, double eastValue, double height) {
		this.northValue = northValue;
		this.eastValue = eastValue;
		this.height = height;
	}
	
	/**
	 * Copies all three values, so later changes to either object leave the other unchanged.
	 */
	public MercatorCoordinate(MercatorCoordinate objectToCopy) {
		this.northValue = objectToCopy.northValue;
		this.eastValue = objectToCopy.eastValue;
		this.height = objectToCopy.height;
	}

	/**
	 * @return the eastValue
	 */
	public double getEastValue() {
		return eastValue;
	}

	/**
	 * @return the height
	 */
	public double getHeight() {
		return height;
	}

	/**
	 * @return the northValue
	 */
	public double getNorthValue() {
		return northValue;
	}

	/**
	 * @param eastValue
	 *            the eastValue to set
	 */
	public void setEastValue(double eastValue) {

		this.eastValue = eastValue;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(double height) {
		this.height = height;
	}

	/**
	 * @param northValue
	 *            the northValue to set
	 */
	public void setNorthValue(double northValue) {
		this.northValue = northValue;
	}

}
