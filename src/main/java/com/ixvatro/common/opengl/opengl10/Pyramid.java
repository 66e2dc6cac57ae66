package com.ixvatro.common.opengl.opengl10;

/**
 * A pyramid with a tip and 4 sides, this is actually a cone with base radius and 0 as tip and four sides
 * 
 * 
 *
 */
public class Pyramid extends Cone {

	public Pyramid (float baseRadius, float height) {
		// A top radius of 0 collapses the top fan to a point.
		super(baseRadius, 0f, height, 4);
	}

}
