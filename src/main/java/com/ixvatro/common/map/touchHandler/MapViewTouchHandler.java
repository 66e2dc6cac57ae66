/*
 * Base for map touch handlers. It holds the map view they drive and one shared previous-touch
 * point, where (-1, -1) means no previous point. setMapView must run before events arrive.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;

public abstract class MapViewTouchHandler {
	public abstract boolean onTouchEvent(MotionEvent event);

	private IMapView mapView;

	private final PointF previousTouchPoint = new PointF(-1, -1);

	public IMapView getMapView() {
		return mapView;
	}

	/**
	 * @return the previousTouchPoint
	 */
	public PointF getPreviousTouchPoint() {
		// Returns the same mutable instance each time; subclasses update it in place.
		return previousTouchPoint;
	}

	public void setMapView(IMapView mapView) {
		this.mapView = mapView;
	}

	public void resetPrevPoints() {
		previousTouchPoint.set(-1, -1);
	}
}
