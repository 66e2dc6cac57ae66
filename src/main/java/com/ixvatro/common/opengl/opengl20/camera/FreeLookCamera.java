/*
 * Positions the camera from an eye point and a target point: setView writes both into the
 * inherited position and look-at arrays, then rebuilds the matrices from them.
 */
package com.ixvatro.common.opengl.opengl20.camera;

public class FreeLookCamera extends Camera {

	public void setView(final float eyePositionX, final float eyePositionY, final float eyePositionZ, final float targetPositionX, final float targetPositionY, final float targetPositionZ) {
		this.getPosition()[0] = eyePositionX;
		this.getPosition()[1] = eyePositionY;
		this.getPosition()[2] = eyePositionZ;
		this.getLookAt()[0] = targetPositionX;
		this.getLookAt()[1] = targetPositionY;
		this.getLookAt()[2] = targetPositionZ;
		this.updateMatrices();
	}
}
