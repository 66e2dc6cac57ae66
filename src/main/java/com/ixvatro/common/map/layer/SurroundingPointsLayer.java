/*
 * Fetches stops, POIs and other points around the map center with a coordinate request and adds
 * them one by one as they stream in through the live-update callback. requestPoints builds the
 * request from the visible extent and zoom-dependent filters. setMoving, setSize, updateViewport
 * and the draw-class and hierarchy setters decide when to re-request or clear points. Below the
 * minimum zoom level the request and points are dropped; started request ids are recorded so
 * hiding the layer can cancel them.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;

public class SurroundingPointsLayer extends PointLayer implements IHttpListener, LiveUpdateListener {
	private String poiDrawClasses;
	private String poiHierarchies = null;
	private final String gisPointDrawClasses;
	private CoordRequest request = null;
	private boolean showStops = true;
	/**
	 * Ids of started requests, kept so setVisible(false) can cancel them; additions happen under
	 * this object's lock.
	 */
	private final RingBuffer<Long> requestIDs = new RingBuffer<>(100);
	private int minZoomlevelToShow;
	private int minZoomlevelToShowPOIs;
	private int minZoomlevelToShowBusPoints;

	// null : showing all stops / list of MajorMots : only showing stops with the respective MajorMot
	protected ArrayList<Integer> shownStopMajorMots = null;
	
	public SurroundingPointsLayer(Context context, MapConfiguration mapConfig, String poiDrawClasses,
            String gisFilter, int tooltipStyle, boolean showMapLongpressIndicator) {
        super(context, mapConfig, tooltipStyle, showMapLongpressIndicator);

		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisFilter;
		minZoomlevelToShow = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
		// -1 means unset: default to two levels below the level count, e.g. 18 levels give 16.
		if(minZoomlevelToShow==-1) {
			minZoomlevelToShow = mapConfig.getNumberOfZoomlevels()-2;
		}

		minZoomlevelToShowPOIs = AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel;
		if(minZoomlevelToShowPOIs==-1) {
			// POIs default to the general threshold; the bus-point threshold stays -1 when unset,
			// which turns off BUS_POINT in requestPoints.
			minZoomlevelToShowPOIs = minZoomlevelToShow;
		}
		
		minZoomlevelToShowBusPoints = AppConfig.getInstance().Map_Surroundings_BusPoint_MinZoomlevel;
	}

    public ArrayList<Integer> getShownStopMajorMots() {
        return shownStopMajorMots;
    }
	
	@Override
	public void onAborted(HttpRequest request) {
		Log.d("SurroundingPointsLayer", "Aborted!");
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if(isVisible()){
			// Only points arriving while the current request is active are taken, and points
			// already on the layer are ignored.
			if (request != null && request.isActive() && newContent instanceof Odv) {
				Odv odv = (Odv) newContent;
				if (!containsPoint(odv)) {
					if ("stop".equals(odv.getType())) {
						// only add stop points if the major mot is in our list of shown major mots
						if (shownStopMajorMots == null || shownStopMajorMots.contains(odv.getMajorMot())) {
							addPoint(odv);
						}
					} else {
						addPoint(odv);
					}
				}
			}
		}

	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Points arrive through onContentUpdate, so the final response is only logged.
		CoordRequest cr = (CoordRequest) request;
		MDVLogger.v("SorroundingPointsLayer", "Found "+cr.getFoundMatches().size()+" points. Size of existing points: "+getPoints().size());
	}

	protected void requestPoints() {
		if (getCenter() != null && !isMoving()) {
			// Visible extent in real units is pixels divided by pixels per unit; e.g. 1080x1920 px
			// at 0.5 px per unit gives 2160 and 3840, so the radius becomes 3840.
			int radiusX = (int)(getWidth()/getFactorX());
			int radiusY = (int)(getHeight()/getFactorY());
			int radius;
			if (radiusX > radiusY)
				radius = radiusX;
			else
				radius = radiusY;
			request = new CoordRequest(getCenter(), radius, this, getContext());
			request.setMaxObjectNum(500);
			request.setLiveListener(this);
			// Below minZoomlevelToShow the request is built but never recorded or started.
			if (getZoomlevel() >= minZoomlevelToShow) {
				if (showStops) {
					// BUS_POINT replaces STOP from its own threshold upward, but only when that
					// threshold is configured.
					if (getZoomlevel() >= minZoomlevelToShowBusPoints && minZoomlevelToShowBusPoints!=-1)
						request.addFilter("BUS_POINT");
					else
						request.addFilter("STOP");
				}
				if(getZoomlevel() >= minZoomlevelToShowPOIs) {
					if (poiDrawClasses != null && poiDrawClasses.length() > 0) {
						request.addFilter("POI_POINT", poiDrawClasses);
						request.addFilter("POI_AREA", poiDrawClasses);
					}
					if (gisPointDrawClasses != null && gisPointDrawClasses.length() > 0) {
						String excludedClasses = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;
						request.addFilter("GIS_POINT", gisPointDrawClasses, excludedClasses);
					}
					if (poiHierarchies != null && poiHierarchies.length() > 0) {
						request.addHierarchy("POI_POINT", poiHierarchies);
						request.addHierarchy("POI_AREA", poiHierarchies);
					}
				}
				// This filter depends only on the hierarchy string containing the configured
				// value, not on the POI zoom threshold.
				String callABikePoiHierarchy = AppConfig.getInstance().Map_Surroundings_CallABikePOIHierarchies;
				if (callABikePoiHierarchy != null && poiHierarchies != null && poiHierarchies.contains(callABikePoiHierarchy)) {
					request.addFilter("CALL_A_BIKE");
				}
				synchronized (requestIDs) {
					requestIDs.add(request.getRequestID());
				}
				request.start();
			}
		}
	}

	@Override
	public void setMoving(boolean isMoving) {
		boolean wasMoving = isMoving();
		super.setMoving(isMoving);
		// Any moving change aborts the running request; a new one starts only when movement ends
		// at a high enough zoom level.
		if (request != null) {
			request.abort();
		}
		if(wasMoving && !isMoving) {
			if (getZoomlevel() >= minZoomlevelToShow) {
				requestPoints();
			}
		}
	}

	public void setPoiDrawClasses(String poiDrawClasses, boolean showStops) {
		this.showStops = showStops;
		removeAll();
		this.poiDrawClasses = poiDrawClasses;
		if (getZoomlevel() >= minZoomlevelToShow) {
			requestPoints();
			setNeedsRepaint(true);
		}
	}

	public void setPoiDrawClassesAndPoiHierarchies(String poiDrawClassesAndPoiHierarchies, boolean showStops) {
		this.showStops = showStops;
		removeAll();
		// One string serves as both the draw classes and the hierarchies.
		poiDrawClasses = poiDrawClassesAndPoiHierarchies;
		poiHierarchies = poiDrawClassesAndPoiHierarchies;
		if (getZoomlevel() >= minZoomlevelToShow) {
			requestPoints();
			setNeedsRepaint(true);
		}
	}
	
	public void setPOIHierarchies(String poiHierarchies, boolean showStops) {
		this.showStops = showStops;
		removeAll();
		this.poiHierarchies = poiHierarchies;
		if (getZoomlevel() >= minZoomlevelToShow) {
			requestPoints();
			setNeedsRepaint(true);
		}
	}

    public void setShownStopMajorMots(ArrayList<Integer> shownStopMajorMots) {
        this.shownStopMajorMots = shownStopMajorMots;
    }

	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
		requestPoints();
	}

	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		// Hiding cancels every recorded request id through the request manager.
		if (!isVisible) {
			for(Long requestID:requestIDs) {
				HttpRequestManager.getInstance().cancelRequest(requestID);
			}
		}
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		if (config != null) {
			// These comparisons are taken before super.updateViewport, which changes what
			// getZoomlevel and getCenter return; the old center is read only when the zoom is
			// unchanged, by short-circuit.
			boolean isZoomOut = getZoomlevel() > zoomlevel;
			
			boolean isCenterChanged = getZoomlevel() != zoomlevel ||
					getCenter().getCoordX() != center.getCoordX() ||
					getCenter().getCoordY() != center.getCoordY();

			boolean isZoomLevelChanged = getZoomlevel() != zoomlevel;
			super.updateViewport(center, zoomlevel);
			if (zoomlevel >= minZoomlevelToShow) {
				// Points are cleared on a zoom change that lands exactly on the bus-point level or
				// zooms out; the running request is aborted only on zoom out.
				if (zoomlevel == minZoomlevelToShowBusPoints || isZoomOut) {
					if(isZoomLevelChanged) {
						if(request != null && isZoomOut) {
							request.abort();
							request = null;
						}
						removeAll();
					}
					
				}
				if (isCenterChanged) {
					requestPoints();
				}
			} else {
				// Below the threshold nothing is shown, so the request is dropped and all points
				// removed.
				if (request != null) {
					request.abort();
					request = null;
				}
				removeAll();
			}
		}
	}

}
