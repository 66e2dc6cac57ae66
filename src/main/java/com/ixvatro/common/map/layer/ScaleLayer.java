/*
 * Draws a map scale bar in the bottom-right corner of the layer. The bar is a horizontal line
 * whose pixel length matches a fixed real-world distance for the current zoom level, with end
 * ticks and an "m" or "km" label. updateViewport and onNewMapConfig turn the zoom level's tile
 * configuration into pixels-per-unit factors, setSize supplies the bounds, and drawLayer combines
 * these with the scales table.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.ixvatro.efa.basic.Odv;

public class ScaleLayer extends RotatableLayer {
	/**
	 * Pixels per real-world unit horizontally; stays 0 until a zoom level with a configuration has
	 * been applied.
	 */
	double factorX;
	double factorY;
	Paint paint = new Paint();
	private int height;
	private int width;
	protected float sizeMultiplicator = 1.0f;
	protected float displayDensity = 1.5f;
	protected int zoomlevel = -1;
	/**
	 * Bar length in real-world units, indexed by zoom level, so the zoom level must lie within
	 * 0..10 when drawing.
	 */
	protected int[] scales = {50000,20000,10000,5000,2000,1000, 500, 200, 100, 50, 20};

	public ScaleLayer(MapConfiguration config, Context context) {
		super(config);
		displayDensity = context.getResources().getDisplayMetrics().density;
		// Density 2.0 or more scales offsets and tick heights by 1.7, while init uses a different
		// threshold (above 1.5), so density 1.75 gets thick paint but unscaled offsets.
		if (displayDensity >= 2.0f)
			sizeMultiplicator = 1.7f;
		init();
	}

	@Override
	public void drawLayer(Canvas canvas) {
		int x = width-20;
		int y = (int) (height-20*sizeMultiplicator);
		// Example: scale 2000 with factorX 0.05 gives a 100 px bar ending 20 px from the right
		// edge.
		int startX = (int)(x - scales[zoomlevel]*factorX);

		canvas.drawLine(startX,y,x,y,paint);
		String unit;
		if(scales[zoomlevel]<1000)
			unit="m";
		else
			unit="km";

		// Values of 1000 or more are shown in km by integer division, e.g. 2000 becomes "2 km"
		// while 500 stays "500 m".
		int i=scales[zoomlevel]<1000 ? scales[zoomlevel] : scales[zoomlevel]/1000;
		canvas.drawText(i + " " + unit, startX + 4, y + 14*sizeMultiplicator, paint);
		canvas.drawLine(startX, y - 5*sizeMultiplicator, startX, y + 5*sizeMultiplicator, paint);
		canvas.drawLine(x, y - 5*sizeMultiplicator, x, y + 5*sizeMultiplicator, paint);
	}

	@Override
	public void drawTooltips(Canvas c) {
	}

	@Override
	public Odv getCenter() {
		return null;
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

	protected void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		if (displayDensity > 1.5f) {
			paint.setStrokeWidth(5);
			paint.setTextSize(22);
		} else {
			paint.setStrokeWidth(2);
			paint.setTextSize(12);
		}
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
	}

	@Override
	void onNewMapConfig() {
		com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration zoomLevelConf = config.getZoomlevel(zoomlevel);
		if (zoomLevelConf != null) {
			// Pixels across all tiles divided by the real width they cover; the 1.0d factor forces
			// floating-point division.
			factorX = 1.0d * zoomLevelConf.numberOfTilesX * zoomLevelConf.tilePixelWidth
					/ zoomLevelConf.realWidth;
			factorY = 1.0d * zoomLevelConf.numberOfTilesY * zoomLevelConf.tilePixelHeight
					/ zoomLevelConf.realHeight;
		}
		// Repaint is requested even when no configuration exists for the current zoom level and
		// the factors stay unchanged.
		setNeedsRepaint(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent eve) {
		return false;
	}

	@Override
	public void reset() {
		
	}

	@Override
	public void setMoving(boolean isMoving) {
		
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if (config != null) {
			// Factors are recomputed only when the zoom level changes; when config is null the
			// stored zoom level is left as is.
			if (this.zoomlevel != zoomlevel) {
				this.zoomlevel = zoomlevel;
				com.ixvatro.common.map.layer.MapConfiguration.ZoomlevelConfiguration zoomLevelConf = config.getZoomlevel(zoomlevel);
				if (zoomLevelConf != null) {
					factorX = 1.0d * zoomLevelConf.numberOfTilesX * zoomLevelConf.tilePixelWidth / zoomLevelConf.realWidth;
					factorY = 1.0d * zoomLevelConf.numberOfTilesY * zoomLevelConf.tilePixelHeight / zoomLevelConf.realHeight;
				}
			} 
			this.zoomlevel = zoomlevel;
		}
	}

}
