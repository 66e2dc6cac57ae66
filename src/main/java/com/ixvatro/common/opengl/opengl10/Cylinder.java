/*
 * Builds a cone whose base and top radius are both the given radius.
 */
package com.ixvatro.common.opengl.opengl10;

public class Cylinder extends Cone {

	public Cylinder (float radius, float height, int numberOfSides) {
		super(radius, radius, height, numberOfSides);
	}
}
