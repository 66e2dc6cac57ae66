/*
 * Holds a polygon as parallel X and Y lists and answers point-in-polygon queries against a copy
 * whose vertices the constructor pushes outward from their mean.
 */
package com.ixvatro.efa.http.interactivenetplan;

import java.util.ArrayList;

public class MdvPolygon {

	private int numberOfPoints;
	ArrayList<Double> pointsX;
	ArrayList<Double> pointsY;

	Double centeroidX = 0.0;
	Double centeroidY = 0.0;

	public MdvPolygon(ArrayList<Double> x_points, ArrayList<Double> y_points,
                      int n_points) {
		pointsX = x_points;
		pointsY = y_points;
		numberOfPoints = n_points;

		for (int i = 0; i < n_points; i++) {
			centeroidX += x_points.get(i);
			centeroidY += y_points.get(i);
		}

		// The centroid averages the first n_points vertices, so n_points must not exceed either
		// list's size.
		centeroidX = centeroidX / n_points;
		centeroidY = centeroidY / n_points;

		// Scale the polygon around its centroid
		scale(1.0);
	}

	/**
	 * Each coordinate moves away from the centroid by its distance divided by factor, so 1.0
	 * doubles that distance: with centroid X 5, an X of 3 becomes 1. New lists are built, which
	 * leaves the caller's lists untouched.
	 */
	private void scale(double factor) {

		ArrayList<Double> tempPointsX = new ArrayList<Double>();
		ArrayList<Double> tempPointsY = new ArrayList<Double>();

		for (int i = 0; i < numberOfPoints; i++) {
			double curX = pointsX.get(i);
			if (curX < centeroidX) {
				curX -= (centeroidX - curX) / factor;
			} else if (curX > centeroidX) {
				curX += (curX - centeroidX) / factor;
			}

			double curY = pointsY.get(i);
			if (curY < centeroidY) {
				curY -= (centeroidY - curY) / factor;
			} else if (curY > centeroidY) {
				curY += (curY - centeroidY) / factor;
			}

			tempPointsX.add(curX);
			tempPointsY.add(curY);
		}

		pointsX = tempPointsX;
		pointsY = tempPointsY;
	}

	public boolean contains(double x, double y) {
		boolean result = false;
		// Even-odd test: the result flips for each edge (j,i) whose Y span straddles y and which
		// crosses that height left of x.
		for (int i = 0, j = numberOfPoints - 1; i < numberOfPoints; j = i++) {
			if ((pointsY.get(i) < y && pointsY.get(j) >= y)
					|| (pointsY.get(j) < y && pointsY.get(i) >= y)) {
				if ((pointsX.get(i) + (y - pointsY.get(i))
						/ (pointsY.get(j) - pointsY.get(i))
						* (pointsX.get(j) - pointsX.get(i))) < x) {
					result = !result;
				}
			}
		}
		return result;
	}
}
