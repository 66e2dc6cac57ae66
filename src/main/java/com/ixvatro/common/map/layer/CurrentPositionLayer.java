/*
 * Draws a compass cursor with an accuracy circle at the current GPS position on the rotatable map.
 * onHeartbeat copies the position from GlobalDataManager. updateViewport and onNewMapConfig keep
 * the center and the pixels-per-unit factors current, and onSensorChanged supplies the bearing.
 * drawLayer projects the position relative to the center, applies the map rotation and draws the
 * icon, rotated to the bearing if enabled. Coordinates of -1 mean there is no position, and then
 * nothing is drawn.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

/**
 * Layer that manages the displaying of the compass cursor showing
 * the current bearing and info about the accuracy of the current GPS position.
 */
public class CurrentPositionLayer extends RotatableLayer implements SensorEventListener {

	protected double factorY;
	protected double factorX;

	protected final Odv currentPosition;

	protected int width;

	protected int height;

	private int zoomlevel;

	private float bearing = 0.0f;
	
	protected final Odv center = new Odv();

	private final Bitmap icon;

	//Let the compass icon vanish after the specified timeout.
	private long delayBeforeHidingPositionIcon = 5000;
	
	private final Paint accuracyPaint;

	private final Paint accuracyBorderPaint;

	private final Paint paint;

	// Rotate compass cursor to face in the direction of bearing.
	private boolean isRotatingToBearing    = true;
	
	// Bearing of last draw-operation.
	private float lastDrawBearing          = 0.0f;
	
	// Bitmap that is rotated.
	private Bitmap rotated                 = null;
	
	// Time of the last position update.
	private long lastPositionUpdate        = 0;
	
	/**
	 * Constructor.
	 */
	public CurrentPositionLayer(Context context, MapConfiguration config, int accuracyColor, int accuracyBorderColor, boolean mapIsRotating) {
		super(config);
		
		icon = ImageHelper.getBitmap(context, "compass");
		paint = new Paint();
		accuracyPaint = new Paint();
		accuracyPaint.setColor(accuracyColor);
		accuracyBorderPaint = new Paint();
		accuracyBorderPaint.setStyle(Paint.Style.STROKE);
		accuracyBorderPaint.setAntiAlias(true);
		accuracyBorderPaint.setColor(accuracyBorderColor);
		currentPosition = new Odv();
		// The -1, -1 coordinates mean no position is known, so drawLayer draws nothing until a
		// heartbeat supplies real coordinates.
		currentPosition.setCoords(-1, -1);
		
		// When the map itself rotates, the cursor is drawn without bearing rotation.
		isRotatingToBearing = !mapIsRotating;
	}

	@Override
	public void drawLayer(Canvas c) {
		// determine current layer size
		final int height = getHeight();
		final int width  = getWidth();

		// draw only if current GPS position is set.
		if (currentPosition != null && currentPosition.getCoordX() != -1 && currentPosition.getCoordY() != -1) {
			// The offset from the center times the scale factor gives pixels; for example, 100
			// units at 0.5 px per unit is 50 px. The result is then rotated with the map and
			// shifted to the middle of the layer.
			final double diffX = currentPosition.getCoordX() - center.getCoordX();
			final double diffY = currentPosition.getCoordY() - center.getCoordY();

			final double pixelDiffX = diffX * factorX;
			final double pixelDiffY = diffY * factorY;
			final double rotatedX = RotatableLayer.getRotatedX(pixelDiffX, pixelDiffY, getRotation());
			final double rotatedY = RotatableLayer.getRotatedY(pixelDiffX, pixelDiffY, getRotation());
			final int pixelX = (int)(width / 2 + rotatedX);
			final int pixelY = (int)(height / 2 + rotatedY);
			
			// The rotated bitmap is cached and rebuilt only when the bearing has moved more than
			// 10 degrees since it was built. Starting from 30, a bearing of 38 reuses the cache
			// and 41 rebuilds it.
			if (rotated == null || Math.abs(lastDrawBearing - bearing) > 10) {
				final Matrix matrix = new Matrix();
				if (isRotatingToBearing) {
					// Translating to the icon center, rotating and translating back turns the icon
					// around its center rather than its top-left corner. Without bearing rotation,
					// the identity matrix yields an unrotated copy.
					matrix.preTranslate(-(icon.getWidth() / 2), -(icon.getHeight() / 2));
					matrix.postRotate(bearing);
					matrix.postTranslate(icon.getWidth() / 2, icon.getHeight() / 2);
				}
				
				rotated = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
				lastDrawBearing = bearing;
			}

			// The accuracy value is scaled by factorX alone to get a pixel radius.
			float radius =  (float) (GlobalDataManager.getInstance().getCurrentOdvAccuracy() * factorX);
			// The circle is drawn only while its radius is smaller than both half the layer width
			// and half its height, so a large inaccuracy shows just the icon.
			if (radius < this.width / 2 && radius < this.height / 2) {
				//draw accuracy-circle.
				c.drawCircle(pixelX, pixelY, radius, accuracyPaint);
				c.drawCircle(pixelX, pixelY, radius, accuracyBorderPaint);
				
			}
			// Offsetting by half the bitmap size places the bitmap's center on the position.
			c.drawBitmap(rotated, pixelX - rotated.getWidth()/2, pixelY - rotated.getHeight()/2, paint);
		}

		setNeedsRepaint(false);
	}
	
	@Override
	public void drawTooltips(Canvas c) {
	}

	@Override
	public Odv getCenter() {
		return null;
	}
	
	public long getDelayBeforeHidingPositionIcon() {
		return delayBeforeHidingPositionIcon;
	}

	@Override
	protected double getFactorX() {
		return factorX;
	}
	
	@Override
	protected double getFactorY() {
		return factorY;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onHeartbeat(long timeSinceLastHeartbeat) {
    	final Odv currentPos = GlobalDataManager.getInstance().getCurrentOdv();
    	final long timeSinceLastPositionUpdate = System.currentTimeMillis() - lastPositionUpdate;
		// A valid position refreshes the timestamp. If none arrives for longer than
		// delayBeforeHidingPositionIcon (5000 ms by default), the coordinates reset to -1 and the
		// cursor is no longer drawn.
		if (currentPos != null && currentPos.getCoordX() != -1 && currentPos.getCoordY() != -1) {
			currentPosition.setCoords(currentPos.getCoordX(), currentPos.getCoordY());
			lastPositionUpdate = System.currentTimeMillis();
			setNeedsRepaint();
		} else if (timeSinceLastPositionUpdate > delayBeforeHidingPositionIcon) {
			currentPosition.setCoords(-1, -1);
		}
	}

	/**
	 * Recalculates the scale factors for a new map configuration.
	 */
	@Override
	void onNewMapConfig() {
		final MapConfiguration.ZoomlevelConfiguration zoomlevelConfig = config.getZoomlevel(zoomlevel);
		if (zoomlevelConfig != null) {
			// Tile count times tile pixel size over the real extent gives pixels per map unit; for
			// example, 4 tiles of 256 px over 2048 units gives 0.5. The leading 1.0 keeps the
			// arithmetic in floating point.
			factorX = 1.0 * zoomlevelConfig.numberOfTilesX * zoomlevelConfig.tilePixelWidth / zoomlevelConfig.realWidth;
			factorY = 1.0 * zoomlevelConfig.numberOfTilesY * zoomlevelConfig.tilePixelHeight / zoomlevelConfig.realHeight;
		}
		setNeedsRepaint();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// For orientation sensors, values[0] is the azimuth in degrees and is used directly as
			// the bearing.
			bearing = event.values[0];
			setNeedsRepaint();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	@Override
	public void reset() {
		
	}
	
	public void setDelayBeforeHidingPositionIcon(long positionHideTimeout) {
		this.delayBeforeHidingPositionIcon = positionHideTimeout;
	}
	
	@Override
	public void setMoving(boolean isMoving) {
		// Moving state is ignored by this layer.
	}

	/**
	 * Whether the compass cursor shall be rotated to the current bearing or not.
	 * @param flag true rotate compass cursor to the bearing, false otherwise.
	 */
	public void setRotateToBearing(boolean flag) {
		isRotatingToBearing = flag;
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Resets the compass to its original bearing-position. 
	 */
	public void resetRotation() {
		bearing = 0.0f;
		setNeedsRepaint();
	}
	
	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if (this.center != null && center != null && config != null) {
			// The coordinates are copied into the layer's own Odv, so later changes to the
			// caller's object do not move the stored center.
			this.center.setCoords(center.getCoordX(), center.getCoordY());

			if (this.zoomlevel != zoomlevel || factorX != 0.0 || factorY == 0.0) {
				this.zoomlevel = zoomlevel;

				final MapConfiguration.ZoomlevelConfiguration zoomlevelConfig = config.getZoomlevel(zoomlevel);
				if (zoomlevelConfig != null) {
					factorX = 1.0 * zoomlevelConfig.numberOfTilesX * zoomlevelConfig.tilePixelWidth / zoomlevelConfig.realWidth;
					factorY = 1.0 * zoomlevelConfig.numberOfTilesY * zoomlevelConfig.tilePixelHeight / zoomlevelConfig.realHeight;
				}
			}

			setNeedsRepaint();
		}
	}
}
