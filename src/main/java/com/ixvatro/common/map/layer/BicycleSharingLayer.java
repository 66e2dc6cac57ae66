/*
 * Shows bike-sharing stations fetched around the map center by a CoordRequest, only at or above a
 * minimum zoom level. Viewport changes, size changes and the end of a map movement call
 * requestPoints, which derives a search radius from the layer size and starts a request. Stations
 * arrive one at a time through the live listener and are added if new. The current request is kept
 * so it can be aborted, and every started request's ID is recorded so that hiding the layer can
 * cancel it.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

/**
 * Layer that shows bicycle sharing points.
 */
public class BicycleSharingLayer extends PointLayer implements IHttpListener, LiveUpdateListener {

	private CoordRequest request = null;
	private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);
	private int minZoomlevelToShow = AppConfig.getInstance().Map_nextBike_MinZoomlevel;
	
	/**
	 * Constructor.
	 */
	public BicycleSharingLayer(Context context, MapConfiguration config, int tooltipStyle) {
		super(context, config, tooltipStyle, false);

        if (minZoomlevelToShow == -1) {
            // With no configured threshold (-1), the minimum is five below the level count; for
            // example, 18 levels gives 13.
            minZoomlevelToShow = config.getNumberOfZoomlevels() - 5; 
        }
	}
	
	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if (config != null) {
			// Both flags are computed before super.updateViewport, because that call replaces the
			// zoom level and center they compare against.
			final boolean zoomOut = getZoomlevel() > zoomlevel;
			boolean forceUpdate = (getZoomlevel() != zoomlevel || 
								   getCenter().getCoordX() != center.getCoordX() || 
								   getCenter().getCoordY() != center.getCoordY());
			super.updateViewport(center, zoomlevel);
			
			if (zoomlevel >= minZoomlevelToShow) {
				// On zoom out, the old points and any pending request are dropped, so the next
				// request refills the layer from scratch.
				if (zoomOut) {
					// Only abort request if we zoom out.
					if (request != null) {
						request.abort();
						request = null;
					}
					removeAll();
				}
				
				if (forceUpdate) {
					requestPoints();
				}
			} else {
				// Abort request if we zoom out below the minimum zoomlevel.
				if(request != null) {
					request.abort();
					request = null;
				}
				removeAll();
			}
		}
	}

	@Override
	public void setMoving(boolean isMoving) {
		boolean wasMoving = isMoving();
		super.setMoving(isMoving);
		// The running request is aborted on every change of movement state. A new one starts only
		// when movement ends and the zoom level is high enough.
		if (request != null) {
			request.abort();
		}
		
		if(wasMoving && !isMoving && getZoomlevel() >= minZoomlevelToShow) {
			requestPoints();
		}
	}
	
	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		if (getZoomlevel() >= minZoomlevelToShow) {
			requestPoints();
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(!visible) {
		    // When the layer is hidden, every recorded request ID is passed to the request manager
		    // for cancellation, not just the current request.
		    for(Long id : requestIDs) {
		        HttpRequestManager.getInstance().cancelRequest(id);
		    }
		}
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		Log.d("NextBikeLayer", "Aborted!");
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	    
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Live results are accepted only while the layer is visible and the current request is
		// active, so output from an aborted request is ignored. Points already present are
		// skipped.
		if(isVisible() && request != null && request.isActive() && newContent instanceof Odv) {
			Odv poi = (Odv)newContent;
			if(!containsPoint(poi)) {
				addPoint(poi);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		CoordRequest coord = (CoordRequest)request;
		MDVLogger.v("NextBikeLayer", "Found " + coord.getFoundMatches().size() + " points. Size of existing points: " + getPoints().size());
	}
	
	/**
	 * Request POI's for current center point and area.
	 */
	private void requestPoints() {
		if (getCenter() != null && !isMoving()) {
			// Pixel size is converted to map units. For example, 1080 x 1920 pixels with both
			// factors at 2.0 gives 540 and 960, and the larger value, 960, becomes the radius.
			final int radiusX = (int)(getWidth() / getFactorX());
			final int radiusY = (int)(getHeight() / getFactorY());
			final int radius = radiusX > radiusY ? radiusX: radiusY;

			request = new CoordRequest(getCenter(), radius, this, getContext());
			request.setMaxObjectNum(500);
			request.setLiveListener(this);
			
			if(getZoomlevel() >= minZoomlevelToShow) {
    			request.addFilter("CALL_A_BIKE");
			}
				
			synchronized (requestIDs) {
			    requestIDs.add(request.getRequestID());
			}
			request.start();	
		}
	}

	@Override
    protected Bitmap getIcon(InteractablePoint poi) {
        Bitmap icon = poi.getIcon();
        
        // get icon by first tag
        if (icon == null && poi.odv.getTags().size() > 0 && poi.odv.getTags().get(0) != null) {
        	icon = ImageHelper.getBitmap(context, poi.odv.getTags().get(0).toLowerCase());
        }
        
        if (icon == null) {
            icon = ImageHelper.getBitmap(context, "map_type_" + poi.odv.getType());
            if (icon == null) {
                icon = ImageHelper.getBitmap(context, poi.odv.getType());
            }
        }
        return icon;
    }
}
