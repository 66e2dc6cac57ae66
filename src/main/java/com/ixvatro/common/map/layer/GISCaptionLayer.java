/*
 * Shows name captions for stops and GIS points near the map center. Each viewport update at or
 * above the minimum zoom level starts a CoordRequest filtered to stops, and to GIS points when
 * draw classes are given; below that level the layer is cleared. Results arrive through the live
 * listener and are added if not already present. drawLayer projects each point to pixels and
 * writes its name centered on it, and movement aborts the running request.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

/**
 * Layer that shows captions of stops and GIS points.
 */
public class GISCaptionLayer extends PointLayer implements IHttpListener, LiveUpdateListener {

	private CoordRequest request = null;
	
	private int minZoomlevelToShow;
	private final String poiDrawClasses;
	private final String gisPointDrawClasses;

	private final Paint paint;
	
	/**
	 * Constructor.
	 */
	public GISCaptionLayer(Context context, MapConfiguration config, String poiDrawClasses, String gisPointDrawClasses, int tooltipStyle) {
		super(context, config, tooltipStyle, false);
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;

		minZoomlevelToShow = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
        if (minZoomlevelToShow == -1) {
            // With no configured threshold (-1), captions appear from two levels below the level
            // count; for example, 18 levels gives 16.
            minZoomlevelToShow = config.getNumberOfZoomlevels() - 2; 
        }
        
        paint = new Paint();
        paint.setTextSize(14);
        paint.setColor(Color.DKGRAY);
        paint.setShadowLayer(3, 0, 0, Color.WHITE);
	}
	
	@Override
	public void drawLayer(Canvas c) {
		final long start = System.currentTimeMillis();
		// determine current clip-area
		final int height = c.getClipBounds().bottom - c.getClipBounds().top;
		final int width = c.getClipBounds().right - c.getClipBounds().left;

		// Iteration holds the point list's monitor, so other code synchronized on that list cannot
		// change it mid-loop.
		synchronized (getPoints()) {
			for (InteractablePoint poi : getPoints()) {
				final Odv odv = poi.odv;
				
				final double diffX = odv.getCoordX() - getCenter().getCoordX();
				final double diffY = odv.getCoordY() - getCenter().getCoordY();
	
				final double pixelDiffX = diffX * getFactorX();
				final double pixelDiffY = diffY * getFactorY();
				final double rotatedX = RotatableLayer.getRotatedX(pixelDiffX, pixelDiffY, getRotation());
				final double rotatedY = RotatableLayer.getRotatedY(pixelDiffX, pixelDiffY, getRotation());
				// The computed pixel position is stored on the point itself as well as used for
				// drawing.
				poi.pixelX = (int)(width / 2 + rotatedX);
				poi.pixelY = (int)(height / 2 + rotatedY);
	
				final int textWidth = (int)paint.measureText(odv.getName());
				// Subtracting half the measured text width centers the caption horizontally, and
				// the point's y is the text baseline.
				c.drawText(odv.getName(), poi.pixelX - textWidth/2, poi.pixelY, paint);
			}	
		}

		setNeedsRepaint(false);
		Log.v("GISCaptionLayer", "draw() took " + (System.currentTimeMillis() - start) + "ms.");
	}
	
	@Override
	public void drawTooltips(Canvas c) {
	}
	
	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Updates are accepted regardless of visibility or request state; only points already
		// present are skipped.
		if(newContent instanceof Odv) {
			Odv poi = (Odv)newContent;
			if(!containsPoint(poi)) {
				addPoint(poi);
			}
		}

	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		CoordRequest coord = (CoordRequest)request;
		Log.d("GISCaptionsLayer", "Found " + coord.getFoundMatches().size() + " points.");
	}
	
	/**
	 * Request captions for current center point and area.
	 */
	protected void requestCaptions() {
		if (getCenter() != null && !isMoving()) {
			final int radiusX = (int)(getWidth() / getFactorX());
			final int radiusY = (int)(getHeight() / getFactorY());
			final int radius = radiusX > radiusY ? radiusX: radiusY;

			request = new CoordRequest(getCenter(), radius, this, getContext());
			request.setLiveListener(this);
			request.addFilter("STOP");

			if(poiDrawClasses != null && poiDrawClasses.length() > 0) {
				// POI draw classes are currently not added as a filter.
			}
			
			if(gisPointDrawClasses != null && gisPointDrawClasses.length() > 0) {
				final String excludedLayers = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers; 
				// GIS points are limited to the given draw classes, excluding the layers named in
				// the app configuration.
				request.addFilter("GIS_POINT", gisPointDrawClasses, excludedLayers);
			}
			request.start();	
		}
	}
	
	@Override
	public void setMoving(boolean isMoving) {
		@SuppressWarnings("unused")
		boolean wasMoving = isMoving();
		super.setMoving(isMoving);
		// Aborting on each movement change drops results for a stale area. A new request starts
		// only with the next viewport update.
		if (request != null) {
			request.abort();
		}
	}
	
	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		super.updateViewport(center, zoomlevel);

		// A request starts on every viewport update at sufficient zoom, even when the center and
		// zoom are unchanged.
		if(zoomlevel >= minZoomlevelToShow) {
			//Request can be fired.
			requestCaptions();
		} else {
			removeAll();
		}
	}
}
