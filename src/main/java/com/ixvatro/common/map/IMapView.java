/*
 * Contract for a map view that input code drives. It covers panning by pixels or by another
 * offset, zooming in and out with or without a screen point, and flinging and scaling. It also
 * exposes rotation, layers, configuration, size and zoom level, plus moving flags to set and read.
 */
package com.ixvatro.common.map;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;

import java.util.List;

public interface IMapView
{

	public boolean isMapRotationEnabled();

	public void moveViewByPixels(double dx, double dy);

	public void moveView(double dx, double dy);
	
	public void zoomInToLocation(float x, float y);

	public void zoomOutFromLocation(float x, float y);

	public void zoomIn();

	public void zoomOut();

	public List<RotatableLayer> getLayers();

	public void postInvalidate();

	public void setScaleFactor(double handleScale, double scaleFactor, double focusX);

	public float getRotation();

	public MapConfiguration getConfig();

	public void fling(float dX, float dY);
	
	public int getZoomlevel();

	public int getWidth();

	public int getHeight();

	public void setMoving(boolean moving);

	public boolean hasMoved();

	public void setHasMoved(boolean moved);

}
