package com.ixvatro.common.map.layer;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Interface to manage layers that can be added to the map panel.   
 *
 */
public interface ILayer extends MainLoop.HeartbeatListener {

	/**
	 * Used to draw the layer.
	 * @param c the Canvas on which to draw
	 */
	void drawLayer(Canvas c);

	/**
	 * Used to draw the tooltip.
	 * @param c the Canvas on which to draw
	 */
	void drawTooltips(Canvas c);

	/**
	 * Returns the zoomlevels for which this layer is drawn.
	 * @return the List with visible zoomlevels.
	 */
	ArrayList<Integer> getAvailableLevels();

	/**
	 * Whether the layer-object is visible or not.
	 * @return true the layer is visible, false the layer is NOT visible.
	 */
	boolean isVisible();

	/**
	 * Returns true if the a layer needs to be repainted, false otherwise.
	 * @return true the layer needs to be repainted.
	 */
	boolean needsRepaint();

	/**
	 * Called by the Activity when touching the screen.
	 * @param event the MotionEvent.
	 * @return true this layer consumed the event, false this layer did not consume this event.
	 */
	boolean onTouchEvent(MotionEvent event);

	/**
	 * Reset data.
	 */
	void reset();

	/**
	 * Sets flag to indicate whether the map is moving or not.
	 * @param flag true the map is moving, false the map is not moving.
	 */
	void setMoving(boolean flag);

	/**
	 * Signal the layer that a repaint is needed.
	 */
	void setNeedsRepaint();
	
	/**
	 * Set rotation angle.
	 * @param rotationAngle the angle.
	 */
	void setRotation(float rotationAngle);

	/**
	 * Set the rotation center object in pixels.
	 * @param x the current X-position in pixels.
	 * @param y the current Y-position in pixels.
	 */
	void setRotationCenter(int x, int y);
	
	/**
	 * Set scale factor that is the factor of the given value from current zoomlevel.
	 * @param scaleFactor the factor by which the current zoomlevel is scaled.
	 */
	void setScaleFactor(float scaleFactor);
	
	/**
	 * Set absolute size.
	 * @param width the with in pixels.
	 * @param height the height in pixels.
	 */
	void setSize(int width, int height);

	/**
	 * Sets the visibility-flag for the layer.
	 * @param flag the flag.
	 */
	void setVisible(boolean flag);

	/**
	 * Set the zoomcenter object in pixels. The zoom-center
	 * is the point on the map where the zoom happens. 
	 * @param x the current X-position in pixels.
	 * @param y the current Y-position in pixels.
	 */
	void setZoomCenter(int x, int y);
	
	/**
	 * Set the center object which is the central object on the current viewport.
	 * @param odv the odv of the central object.
	 * @param zoomlevel the zoomlevel.
	 */
	void updateViewport(Odv odv, int zoomlevel);

	/**
	 * Handles key down events.
	 * @param keyCode the key pressed.
	 * @param event the key event.
	 * @return true the event was consumed, false the event was not consumed.
	 */
	boolean onKeyDown(int keyCode, KeyEvent event);
}
