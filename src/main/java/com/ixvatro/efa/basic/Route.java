/*
 * Stores a polyline of float points and answers geometric questions about it: length, distance
 * from a point, winding direction and concavity. parseRoute fills a route from space-separated
 * "x,y" text through addPoint. addPoint drops a point equal to the previous one and adds the
 * turning angle at each new corner to deltaAngle. getPoints and setPoints hand out or take the
 * list itself, and translate moves the stored points in place.
 */
package com.ixvatro.efa.basic;

import android.graphics.PointF;
import android.util.Log;

import com.ixvatro.efa.util.MathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Route implements Serializable {
	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";

	private final int color;
	private List<RoutePoint> points;
	private double deltaAngle;

	public Route() {
		this.color = 0x444444;
		this.points = new ArrayList<RoutePoint>();
  	    deltaAngle = 0;
	}


	/**
	 * The text is split into tokens on single spaces, then each token is split on commas and needs
	 * at least two values. Pairs where x or y is -1, and the pair 0,0, are skipped; numbers that
	 * fail to parse are logged and skipped. skipNthPoint is the step through the tokens, so 3
	 * reads tokens 0, 3 and 6, and 0 reads every token. New points are appended after any the
	 * route already holds.
	 */
	public static void parseRoute(Route route, String innerText, int skipNthPoint) {
		long begin = System.currentTimeMillis();
		if (innerText != null) {
			String[] coords = innerText.trim().split(" ");
			Pattern p = Pattern.compile(",");

			if (skipNthPoint == 0)
				skipNthPoint = 1;
			for (int i = 0; i < coords.length; i += skipNthPoint) {
				if (i >= coords.length)
					return;
				String coord = coords[i];
				String[] values = p.split(coord);
				if (values.length >= 2) {
					try {
						float x = Float.parseFloat(values[0]);
						float y = Float.parseFloat(values[1]);
						if (x != -1 && y != -1)
							if (!(x == 0 && y == 0))
								route.addPoint(x, y);
					} catch (Exception e) {
						Log.e("Route", "Route path's coordinate pair not wellformed: " + coord);
					}
				}
			}
			Log.i("Route", "Route with " + route.getNumRoutePoints() + " coordinates parsed in " + (System.currentTimeMillis() - begin) + "ms." +
					" skippedNthPoint: " + skipNthPoint);
		}
	}

	/**
	 * calculates if a polygon is clockwise or counterclockwise
	 *
	 * @return true if polygon is clockwise
	 */
	public boolean isClockwiseWinding() {
		// Uses the shoelace sum and returns true when the signed area is positive. For (0,0),
		// (1,0), (1,1) the terms are 0, 1 and 0, giving area 0.5 and so true. An empty route gives
		// false.
		double sum = 0.0;
		// Every edge is added, including the closing edge from the last point back to the first.
		for (int i = 0; i < getNumRoutePoints(); i++) {
			int j = (i + 1) % getNumRoutePoints();
			sum += getPoint(i).getX() * getPoint(j).getY() - getPoint(j).getX() * getPoint(i).getY();
		}
		return sum / 2.0 > 0;
	}

	/**
	 * calculates angles between vectors for each triple of consecutive route points and returns true if one
	 * of these angles changes the sign (concave corners)
	 *
	 * @return true if route is concave polygon otherwise false
	 */
	public boolean isConcavePolygon() {
		boolean result = false;
		double lastAngle = 0;
		// Checks only corners that have a neighbouring point on both sides, and compares each
		// angle with the one just before it. Fewer than three points give false.
		for (int i = 1; i < getPoints().size() - 1; i++)
		{
			RoutePoint p1 = getPoints().get(i - 1);
			RoutePoint p2 = getPoints().get(i);
			RoutePoint p3 = getPoints().get(i + 1);
			double ux = p2.x - p1.x;
			double uy = p2.y - p1.y;
			double vx = p3.x - p2.x;
			double vy = p3.y - p2.y;
			double a = MathHelper.getAngleBetweenVectors(ux, uy, vx, vy);
			if (a < 0 && lastAngle > 0 ||
					(a > 0 && lastAngle < 0)) {
				result = true;
				break;
			}
			lastAngle = a;
		}
		return result;
	}

	public void addPoint(float x, float y) {
		RoutePoint p = new RoutePoint(x, y);
		addPoint(p);
	}

	public void addPoint(RoutePoint p) {
		// An exact repeat of the last point is dropped, so it adds neither a point nor an angle.
		if (points.size() > 0) {
			RoutePoint lastPoint = points.get(points.size() - 1);
			if (!(lastPoint.x == p.x && lastPoint.y == p.y)) {
				points.add(p);

				if (points.size() > 2) {
					RoutePoint p1 = points.get(points.size() - 3);
					RoutePoint p2 = points.get(points.size() - 2);
					RoutePoint p3 = points.get(points.size() - 1);
					double ux = p2.x - p1.x;
					double uy = p2.y - p1.y;
					double vx = p3.x - p2.x;
					double vy = p3.y - p2.y;
					double a = MathHelper.getAngleBetweenVectors(ux, uy, vx, vy);
				    deltaAngle += a;
				}
			}
		} else
			points.add(p);
	}

	/**
	 * Appends directly, without the duplicate check or the deltaAngle update that addPoint
	 * applies.
	 */
	public void addPoints(ArrayList<RoutePoint> pots) {
		points.addAll(pots);
	}

	public Route copy() {
		// Copies each point and re-adds it through addPoint, so the copy rebuilds its own
		// deltaAngle.
		Route result = new Route();
		for (RoutePoint p : points)
			result.addPoint(p.copy());
		return result;
	}

	/**
	 * Sums the straight distances between neighbouring points, in coordinate units. For (0,0),
	 * (3,4), (3,10) the result is 5 + 6 = 11. Fewer than two points give 0.
	 */
	public double estimateLength() {
		double length = 0;
		for (int i = 0; i < points.size() - 1; i++) {
			RoutePoint p1 = points.get(i);
			RoutePoint p2 = points.get(i + 1);
			length += Math.hypot(p1.x - p2.x, p1.y - p2.y);
		}

		return length;
	}

	/**
	 * @param x coordinate of input point
	 * @param y coordinate of input point
	 * @return shortest distance from point to line segments in route
	 */
	public double getDistanceTo(double x, double y) {
		// Stays Double.MAX_VALUE when there are fewer than two points or every segment has zero
		// length.
		double dist = Double.MAX_VALUE;

		for (int i = 0; i < getNumRoutePoints() - 1; i++) {
			RoutePoint p1 = points.get(i);
			RoutePoint p2 = points.get(i + 1);

			// Vector 1
			PointF v = new PointF((float) (x - p1.x), (float) (y - p1.y));
			// Vector 2
			PointF v12 = new PointF((float) (p2.x - p1.x), (float) (p2.y - p1.y));

			double segmentLength = p1.distanceTo(p2.x, p2.y);
			if (segmentLength == 0) // zero length segments in polyline
				continue;
			v12.x = (float) (v12.x / segmentLength);
			v12.y = (float) (v12.y / segmentLength);

			// t is the distance along the segment from p1 to the foot of the perpendicular. For
			// segment (0,0) to (10,0) and point (4,3), t is 4, inside the segment, so the
			// projected point (4,0) is used. For point (-2,0), t is -2, so p1 is used.
			float t = v.x * v12.x + v.y * v12.y; // Vector prod: v * v12

			double d;
			if (t < 0) {
				// p1 is closest point
				d = p1.distanceTo(x, y);
			} else if (t > segmentLength) {
				// p2 is closest point
				d = p2.distanceTo(x, y);
			} else {
				v12.x *= t;
				v12.y *= t;
				// Projected point
				RoutePoint rp = new RoutePoint(p1.x + v12.x, p1.y + v12.y);
				d = rp.distanceTo(x, y);
			}
			if (d < dist)
				dist = d;
		}
		return dist;
	}

	/**
	 * Measures the distance to the nearest vertex rather than the nearest segment, so between
	 * widely spaced points it can exceed getDistanceTo. An empty route gives Double.MAX_VALUE.
	 */
	public double getEstimatedDistanceTo(double x, double y) {
		double dist = Double.MAX_VALUE;
		for (RoutePoint rp : points) {
			double dx = Math.abs(rp.getX() - x);
			double dy = Math.abs(rp.getY() - y);
			double d = Math.sqrt(dx * dx + dy * dy);
			if (d < dist) {
				dist = d;
			}
		}
		return dist;
	}

	public int getNumRoutePoints() {
		return points.size();
	}

	public RoutePoint getPoint(int index) {
		return points.get(index);
	}

	public List<RoutePoint> getPoints() {
		return points;
	}

	public void setPoints(List<RoutePoint> points) {
		this.points = points;
	}

	/**
	 * Moves each stored point in place, which also changes the list held by anyone who got it from
	 * getPoints.
	 */
	public void translate(double deltaX, double deltaY) {
		for (RoutePoint rp : getPoints()) {
			rp.x += deltaX;
			rp.y += deltaY;
		}
	}
}
