package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * One point of a route polyline, in the coordinates of the route's map.
 */
public class RoutePoint implements Serializable {
	/**
	 * Public and mutable, so copy() is needed for an independent point.
	 */
	public double x;
	public double y;

	public RoutePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Planar distance to the given point, in map units.
	 */
	public double distanceTo(double x, double y) {
		// hypot avoids overflow in the squares: (0,0) to (3,4) gives 5.
		return Math.hypot(this.x - x, this.y - y);
	}

	public RoutePoint copy() {
		return new RoutePoint(x, y);
	}

	@Override
	public String toString() {
		// "x,y" with no space.
		return x + "," + y;
	}
}
