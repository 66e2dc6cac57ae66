/*
 * Circles the camera at a fixed height around the x/z origin while it keeps looking at a target.
 * Each tick turns an angle by speed times elapsed wall-clock time, places the eye on a circle of
 * radius distanceFromTarget, and hands eye and target to setView.
 */
package com.ixvatro.common.opengl.opengl20.camera;

public class RotatingSpectatorCamera extends FreeLookCamera {

	/**
	 * Current rotation in degrees.
	 */
	private float rotation = 0.0f;
	
	/**
	 * Distance from the object this camera is looking at.
	 */
	private float distanceFromTarget = 1.0f;
	
	private final float degreesPerSecond;
	
	private final float[] target;
	
	private final float y;
	
	private long lastUpdate = System.currentTimeMillis();
	
	/**
	 * The degreesPerSecond parameter sets the rotation speed.
	 */
	public RotatingSpectatorCamera(final float[] target, final float distanceFromTarget, final float y, final float degreesPerSecond) {
		super();
		this.target = target;
		this.distanceFromTarget = distanceFromTarget;
		this.y = y;
		this.degreesPerSecond = degreesPerSecond;
	}

	@Override
	public void tick() {
		super.tick();
		
		final long now = System.currentTimeMillis();
		// Elapsed milliseconds scaled to degrees: at 90 degrees per second, 500 ms since the last
		// tick gives 45 degrees.
		final float degrees = this.degreesPerSecond * (now - lastUpdate) / 1000;
		this.rotation += degrees;
		// Keeps the angle between -360 and 360, so it does not grow without bound over a long run.
		this.rotation %= 360f;
		final float x = (float) Math.cos(Math.toRadians(this.rotation)) * this.distanceFromTarget;
		final float z = (float) Math.sin(Math.toRadians(this.rotation)) * this.distanceFromTarget;		
		
		this.setView(x, this.y, z, this.target[0], this.target[1], this.target[2]);
		
		// Recorded after the view update, so the next tick measures from this one; the first tick
		// counts the time since construction.
		lastUpdate = now;
	}
}
