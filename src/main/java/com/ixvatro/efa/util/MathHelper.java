package com.ixvatro.efa.util;

import android.graphics.PointF;
import android.location.Location;

import com.ixvatro.efa.basic.Odv;

/**
 * Geometry and bearing helpers; every angle taken or returned in degrees is in the range
 * -180..180.
 */
public class MathHelper {
	
	public static double getAngleBetweenVectors(double ux, double uy, double vx, double vy) {
		// Result is in radians and not normalized, so it can fall anywhere from -2π to 2π.
		return Math.atan2(vy, vx) - Math.atan2(uy, ux);
	}

	/**
	 * Liefert Schnittpunkt von zwei Graden, die definiert sind über um Punkte P1-P2 bzw. P3-P4 
	 */
	public static PointF getLineIntersection (PointF a1, PointF b1, PointF a2, PointF b2) {
		
		// Determinant of the two direction vectors; it is zero when the lines are parallel or
		// identical.
		float d = (a1.x - b1.x)*(a2.y - b2.y) - (a1.y - b1.y)*(a2.x - b2.x); 
		if (d == 0) return null; // wenn d = 0 gibt es keinen Schnittpunkt.  
		
		// The float products can lose precision for large coordinates or nearly parallel lines.
		float xi = ((a2.x - b2.x)*(a1.x*b1.y - a1.y*b1.x) - (a1.x - b1.x)*(a2.x*b2.y - a2.y*b2.x))/d; 
		float yi = ((a2.y - b2.y)*(a1.x*b1.y - a1.y*b1.x) - (a1.y - b1.y)*(a2.x*b2.y - a2.y*b2.x))/d; 

		return new PointF(xi, yi); 
	} 
	
	/**
	 * Liefert Mittelpunkt von einer Linie, die definiert sind über um Punkte P1-P2  
	 */
	public static PointF getLineCenterPoint (PointF a1, PointF a2) {

		float d_x = (a1.x + a2.x)/2;
		float d_y = (a1.y + a2.y)/2;

		return new PointF(d_x, d_y); 
	} 

	/**
	 * Liefert Richtungs-Unterschied zwischen Richtung und Ziel
	 */
	public static float getRotation(float direction, float target) {
		float rotation = target - direction;
		
		// Wraps the difference into -180..180, e.g. target 170 and direction -170 give -340, which
		// becomes 20.
		if (rotation < -180) rotation += 360.0;
		if (rotation > 180) rotation -= 360.0;
		
		return rotation;
	}

	/**
	 * Liefert Richtungs-Unterschied zwischen Richtung und Ziel
	 */
	public static float getRotation(float direction, Location srcPos, Location destPos) {
		
		// Compass directions of 0..360 are shifted to -180..180, the same range that bearingTo
		// returns.
		if (direction > 180)  direction -= 360;
		float target = srcPos.bearingTo(destPos);
		
		return getRotation(direction, target);
	}

	/**
	 * Liefert Richtungs-Unterschied zwischen Richtung und Ziel
	 */
	public static float getRotation(float direction, Odv srcPos, Odv destPos) {
		
		// Y is subtracted the other way round so that a decreasing coordinate y counts as north.
		double diff_x = destPos.getCoordX() - srcPos.getCoordX();
		double diff_y = srcPos.getCoordY() - destPos.getCoordY();
		double bearing = Math.sqrt(diff_x*diff_x + diff_y*diff_y);
		// acos of the north component over the distance gives 0..180 degrees; a negative x turns
		// it west. Identical points divide by zero and give NaN.
		bearing = Math.acos(diff_y/bearing)/Math.PI*180;
		if (diff_x < 0) bearing = -bearing;
		
		return getRotation(direction, (float)bearing);
	}
}
