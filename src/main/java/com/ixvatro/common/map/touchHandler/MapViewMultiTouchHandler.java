/*
 * Turns raw touch events into map actions. One-finger moves pan the map by the pixel delta from
 * the previous point. Two-finger moves build a preview scale factor, clamped to 0.5–2, around a
 * pinch centre fixed at the first two-finger move. On ACTION_UP the gesture is committed: a fast
 * velocity flings, a factor above 1.3 or below 0.7 becomes one zoom step, and a lift within 250 ms
 * of the previous lift zooms in there. touchDistance, the zoom centre, the factor and the tracker
 * persist across events, and ACTION_UP resets them.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.ixvatro.common.map.IMapView;

public class MapViewMultiTouchHandler extends MapViewTouchHandler {

	/**
	 * -1 in both coordinates means no pinch centre has been chosen for the current gesture yet.
	 */
	private double zoomCenterX = -1;
	private double zoomCenterY = -1;

	/**
	 * Finger gap at the last rebase; 0 means no baseline yet, so the next two-finger move only
	 * records one.
	 */
	private double touchDistance;
	private long lastTabEvent;
	VelocityTracker velocityTracker = null;
	float currentScaleFactor = 1f;
	/**
	 * Stays false from a pinch until every finger lifts, so the finger left on screen after a
	 * pinch does not pan the map.
	 */
	private boolean fingerRemovedFromDisplaySinceLastZoom = true;

	/**
	 * Zooms in discrete steps without a preview. The baseline is rebased only when a step fires,
	 * so small changes add up: from a baseline of 400 px, a gap of 290 px gives 110 > 100, so it
	 * zooms out and rebases to 290.
	 */
	protected void noScalingDuringZoomGesture(MotionEvent event) {
		int x1 = (int) event.getX(0);
		int y1 = (int) event.getY(0);
		int x2 = (int) event.getX(1);
		int y2 = (int) event.getY(1);

		double currentTouchDistance = Math.sqrt((double) (x1 - x2) * (x1 - x2) + (double) (y1 - y2) * (y1 - y2));

		if (touchDistance != 0) {
			if (touchDistance - currentTouchDistance > 100) {
				getMapView().zoomOut();
				touchDistance = currentTouchDistance;
			} else if (touchDistance - currentTouchDistance < -100) {
				getMapView().zoomIn();
				touchDistance = currentTouchDistance;
			}
		} else {
			touchDistance = currentTouchDistance;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			velocityTracker = VelocityTracker.obtain();
		}
		if (velocityTracker != null) {
			velocityTracker.addMovement(event);
		}

		IMapView mapView = getMapView();
		PointF prevTouch = getPreviousTouchPoint();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mapView.setHasMoved(false);
			currentScaleFactor = 1f;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {

			// On the first lift lastTabEvent is 0, so the difference is huge and no zoom happens.
			if (System.currentTimeMillis() - lastTabEvent < 250) {
				mapView.zoomInToLocation(event.getX(), event.getY());
			}

			getPreviousTouchPoint().set(-1, -1);
			mapView.setMoving(false);

			if (mapView.hasMoved()) {
			}
			mapView.setHasMoved(false);

			touchDistance = 0;
			lastTabEvent = System.currentTimeMillis();

			if (velocityTracker != null) {
				// Velocities are in pixels per second, capped at 1000, so the fling threshold of
				// 600 is checked against at most 1000.
				velocityTracker.computeCurrentVelocity(1000, 1000);
				float x = velocityTracker.getXVelocity();
				float y = velocityTracker.getYVelocity();
				velocityTracker.recycle();
				Log.v("MapViewMultiTouchHandler", "x,y " + x + "," + y);

				if (Math.abs(x) > 600 || Math.abs(y) > 600) {
					mapView.fling(x, y);
					Log.v("MapViewMultiTouchHandler", "FLING velocity x,y " + x + "," + y);
				}
			}

			if (currentScaleFactor != 1) {
				double currentCenterX = mapView.getWidth() / 2;
				double currentCenterY = mapView.getHeight() / 2;

				// Moves the pinch centre toward the screen centre by the inverse of the scale.
				// With a screen centre of 500, zoomCenterX 300 and factor 2: 300 + 200 / 2 = 400.
				double focusX = zoomCenterX + (currentCenterX - zoomCenterX) / currentScaleFactor;
				double focusY = zoomCenterY + (currentCenterY - zoomCenterY) / currentScaleFactor;

				if (currentScaleFactor > 1.3) {
					mapView.zoomInToLocation((float) focusX, (float) focusY);
				}
				if (currentScaleFactor < 0.7) {
					mapView.zoomOutFromLocation((float) focusX, (float) focusY);
				}
			}

			zoomCenterX = -1;
			zoomCenterY = -1;
			// The centre is reset first, so the preview is cleared with (-1, -1, -1).
			getMapView().setScaleFactor(-1, zoomCenterX, zoomCenterY);
			fingerRemovedFromDisplaySinceLastZoom = true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() == 2) {
				scalingDuringZoomGesture(event);
				fingerRemovedFromDisplaySinceLastZoom = false;
			} else if (fingerRemovedFromDisplaySinceLastZoom) {
				getMapView().setHasMoved(true);
				getMapView().setMoving(true);
				// (-1, -1) means no point since the last lift, so the first move only records a
				// position.
				if (prevTouch.x != -1 && prevTouch.y != -1) {
					double deltaX = prevTouch.x - event.getX();
					double deltaY = prevTouch.y - event.getY();
					mapView.moveViewByPixels(deltaX, deltaY);
				}
				prevTouch.set(event.getX(), event.getY());
				mapView.postInvalidate();
			}
		}
		return true;
	}

	protected void scalingDuringZoomGesture(MotionEvent event) {
		int x1 = (int) event.getX(0);
		int y1 = (int) event.getY(0);
		int x2 = (int) event.getX(1);
		int y2 = (int) event.getY(1);

		double currentTouchDistance = Math.sqrt((double) (x1 - x2) * (x1 - x2) + (double) (y1 - y2) * (y1 - y2));

		// The midpoint is taken once per gesture and kept until ACTION_UP clears it.
		if (zoomCenterX == -1 && zoomCenterY == -1) {
			zoomCenterX = ((x1 + x2) / 2);
			zoomCenterY = ((y1 + y2) / 2);
		}

		if (touchDistance != 0) {
			double zoomStep = 0.0025;
			// Each pixel of spread adds 0.0025. A gap growing from 200 to 240 px raises the factor
			// by 0.1, so reaching 2 from 1 takes 400 px of widening.
			currentScaleFactor -= zoomStep * (touchDistance - currentTouchDistance);

			if (currentScaleFactor > 2) {
				currentScaleFactor = 2f;
			}

			if (currentScaleFactor < 0.5) {
				currentScaleFactor = 0.5f;
			}

			getMapView().setScaleFactor(currentScaleFactor, zoomCenterX, zoomCenterY);

			// Rebasing on every move keeps each later step relative to the new gap.
			touchDistance = currentTouchDistance;
		} else {
			touchDistance = currentTouchDistance;
		}
	}
}
