package com.ixvatro.common.map.layer;

import android.view.KeyEvent;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Base of every map layer: keeps the map configuration, the rotation and its center, the preview
 * scale factor of a pinch and its center, the view size, and the visible and repaint flags.
 * Rotation is in degrees; the map turns by -rotation on the screen, the way the canvas of
 * TiledLayer is turned.
 */
public abstract class RotatableLayer implements ILayer {

	/**
	 * Turns the vector (x, y) by -degrees on the screen (y down): map offsets become screen
	 * offsets with the map rotation, screen offsets become map offsets with -rotation.
	 */
	public static double getRotatedX(double x, double y, float degrees) {
		double rad = degrees * Math.PI / 180;
		return x * Math.cos(rad) + y * Math.sin(rad);
	}

	/**
	 * Second component of the same turn. Turning by d and then by -d gives the vector back.
	 * Example: (1, 0) turned by 90 degrees gives (0, -1), which points up on the screen.
	 */
	public static double getRotatedY(double x, double y, float degrees) {
		double rad = degrees * Math.PI / 180;
		return -x * Math.sin(rad) + y * Math.cos(rad);
	}

	protected MapConfiguration config;
	protected int rotationCenterX;
	protected int rotationCenterY;
	protected int zoomCenterX;
	protected int zoomCenterY;
	/** Scale of a pinch not yet committed to a zoom level; -1 means none. */
	protected float scaleFactor = -1;
	protected int viewScreenWidth;
	protected int viewScreenHeight;

	private float rotation = 0;
	private boolean visible = true;
	/**
	 * Volatile so that a flag set on one thread is seen by a reader on another.
	 */
	private volatile boolean needsRepaint = true;

	public RotatableLayer(MapConfiguration config) {
		this.config = config;
	}

	protected abstract double getFactorX();

	protected abstract double getFactorY();

	public abstract Odv getCenter();

	public abstract int getWidth();

	public abstract int getHeight();

	/** Called after setMapConfig has replaced the configuration. */
	abstract void onNewMapConfig();

	/** Structural (indoor) levels this layer has data for; none by default. */
	@Override
	public ArrayList<Integer> getAvailableLevels() {
		// A new list on every call, so a caller may change it without affecting the layer.
		return new ArrayList<Integer>();
	}

	public float getRotation() {
		return rotation;
	}

	@Override
	public void setRotation(float rotationAngle) {
		rotation = rotationAngle;
		setNeedsRepaint(true);
	}

	/**
	 * The field is replaced before onNewMapConfig runs, so the subclass reads the new
	 * configuration.
	 */
	public void setMapConfig(MapConfiguration config) {
		this.config = config;
		onNewMapConfig();
	}

	@Override
	public boolean needsRepaint() {
		return needsRepaint;
	}

	public void setNeedsRepaint(boolean flag) {
		needsRepaint = flag;
	}

	@Override
	public void setNeedsRepaint() {
		setNeedsRepaint(true);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean flag) {
		visible = flag;
		setNeedsRepaint(true);
	}

	/**
	 * Unlike setRotation and setScaleFactor, this does not request a repaint.
	 */
	@Override
	public void setRotationCenter(int x, int y) {
		rotationCenterX = x;
		rotationCenterY = y;
	}

	@Override
	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
		setNeedsRepaint(true);
	}

	@Override
	public void setZoomCenter(int x, int y) {
		zoomCenterX = x;
		zoomCenterY = y;
	}

	/**
	 * Stores the size only and does not request a repaint.
	 */
	@Override
	public void setSize(int width, int height) {
		viewScreenWidth = width;
		viewScreenHeight = height;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
