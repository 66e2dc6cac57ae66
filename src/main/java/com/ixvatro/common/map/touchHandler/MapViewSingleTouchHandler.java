/*
 * Single-finger variant: a move pans the map by the delta from the previous point and flags every
 * layer as moving. A lift clears the previous point and the layer flags, and a lift within 250 ms
 * of the previous lift zooms in at that spot.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;
import com.ixvatro.common.map.layer.ILayer;

public class MapViewSingleTouchHandler extends MapViewTouchHandler {

	private long lastTabEvent;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		IMapView mapView = getMapView();
		PointF prevTouch = getPreviousTouchPoint();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mapView.setHasMoved(false);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {

			if (System.currentTimeMillis() - lastTabEvent < 250) {
				mapView.zoomInToLocation(event.getX(), event.getY());
			}

			getPreviousTouchPoint().set(-1, -1);
			for (ILayer l : mapView.getLayers()) {
				l.setMoving(false);
			}
			if (mapView.hasMoved()) {
			}
			mapView.setHasMoved(false);
			lastTabEvent = System.currentTimeMillis();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			getMapView().setHasMoved(true);
			for (ILayer l : mapView.getLayers()) {
				l.setMoving(true);
			}
			// The first move after a lift only stores its position, since (-1, -1) marks no
			// previous point.
			if (prevTouch.x != -1 && prevTouch.y != -1) {
				double deltaX = prevTouch.x - event.getX();
				double deltaY = prevTouch.y - event.getY();
				mapView.moveViewByPixels(deltaX, deltaY);
			}

			prevTouch.set(event.getX(), event.getY());
			mapView.postInvalidate();
		}
		return true;
	}
}
