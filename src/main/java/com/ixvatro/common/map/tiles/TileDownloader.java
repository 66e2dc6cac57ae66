/*
 * Turns routes and single tile keys into TileRequests queued on the shared RequestManager, and
 * relays their callbacks to a listener. requestTile formats the URL through the injected formatter
 * and records the key and the request ID. The response and abort callbacks drop the key before
 * forwarding, so a key counts as requested only while its request is outstanding.
 * abortRunningRequests cancels the recorded IDs, then clears the shared queue and the keys of
 * every live downloader.
 */
package com.ixvatro.common.map.tiles;

import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.PriorityRunnable;
import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

public class TileDownloader implements IHttpListener {

	private static final String LOG_TAG = "TileDownloader";

	/**
	 * IDs of issued requests, held in a ring buffer of 200, which abortRunningRequests cancels one
	 * by one.
	 */
	RingBuffer<Long> requestIDs = new RingBuffer<Long>(200);

	private IHttpListener listener = null;

	/**
	 * Keys with an outstanding request. requestTile skips any key found here, and the callbacks
	 * and clearQueue remove keys from it.
	 */
	private final List<String> requestedTiles = Collections.synchronizedList(new ArrayList<String>());

	private ITiletStorageFormatter tileStorageFormatter = null;

	/**
	 * Collects the row_column_zoom keys of every tile within 150 units of any route point, plus
	 * gap-filling tiles between consecutive boxes. A missing zoom configuration or an empty route
	 * yields an empty set. The TreeSet drops duplicate keys and orders them as strings.
	 */
	public static Set<String> tilesForRoute(List<RoutePoint> route, MapConfiguration mapConfig, int zoomLevel){
		long begin = SystemClock.elapsedRealtime();
		final Set<String> tiles = new TreeSet<String>();
		final MapConfiguration.ZoomlevelConfiguration zoom = mapConfig.getZoomlevel(zoomLevel);


		if(zoom != null) {

			int pColumn1 = -1;
			int pRow1 = -1;	
			int pColumn2 = -1;
			int pRow2 = -1;	

			final Iterator<RoutePoint> it = route.iterator();
			while(it.hasNext()){
				final RoutePoint routePoint = it.next();

				//calculate the area, the tiles are needed for
				final double fuzzyBoxSize = 150; //TODO don't hardcode
				double x1 = routePoint.x - fuzzyBoxSize;
				double y1 = routePoint.y - fuzzyBoxSize;
				double x2 = routePoint.x + fuzzyBoxSize;
				double y2 = routePoint.y + fuzzyBoxSize;

				x1 -= zoom.realOffsetX;
				y1 -= zoom.realOffsetY;
				x2 -= zoom.realOffsetX;
				y2 -= zoom.realOffsetY;

				//calculate rows/cols of tiles for the given points
				final int column1 = (int)(x1/zoom.getRealTileWidth());
				// Example: with tile width and height 256 and offsets 0, point (400, 100) gives x
				// 250..550 and y -50..250. That yields columns 0..2 and row 0, because the int
				// cast truncates -50/256 toward zero.
				final int row1 = (int) (y1/zoom.getRealTileHeight());
				final int column2 = (int)(x2/zoom.getRealTileWidth());
				final int row2 = (int) (y2/zoom.getRealTileHeight());

				//2 following points might be in the same area
				if(column1 != pColumn1 || row1 != pRow1 || column2 != pColumn2 || row2 != pRow2){

					//fill holes
					if(pColumn2 != -1 && pRow2 != -1){
						// The rectangle between the boxes is added only when the new first column
						// or row lies more than one from the previous last one. For example,
						// previous columns 0..2 and new columns 5..7 fill columns 2..5.
						if(Math.max(column1, pColumn2)-Math.min(column1, pColumn2) > 1 || Math.max(row1, pRow2)-Math.min(row1, pRow2) > 1){
							for(int i = Math.min(column1, pColumn2); i <= Math.max(column1, pColumn2); i++){
								for(int j = Math.min(row1, pRow2); j <= Math.max(row1, pRow2); j++){
									final String tileKey = j+"_"+i+"_"+zoomLevel;
									tiles.add(tileKey);
								}
							}
						}
					}

					//add current area
					for(int i = column1; i <= column2; i++){
						for(int j = row1; j <= row2; j++){
							final String tileKey = j+"_"+i+"_"+zoomLevel;
							tiles.add(tileKey);
						}
					}
				}

				pColumn1 = column1;
				pRow1 = row1;	
				pColumn2 = column2;
				pRow2 = row2;	
			}
			Log.d("BENCHMARK", "TileDownloader:tileForRoute took: "+(SystemClock.elapsedRealtime()-begin)+" #tiles: "+tiles.size()+" #routePoints:"+route.size());
			return tiles;
		}else{
			return tiles;
		}
	}

	/**
	 * Every live downloader; RequestManager's queue is shared by all of them.
	 */
	private static final Set<TileDownloader> downloaders = Collections.newSetFromMap(new WeakHashMap<TileDownloader, Boolean>());

	/**
	 * Registers the new downloader in the weak set so clearQueue can reset its keys; the set does
	 * not keep the downloader alive.
	 */
	public TileDownloader(IHttpListener listener, ITiletStorageFormatter tileStorageFormatter) {
		this.tileStorageFormatter  = tileStorageFormatter; 
		this.listener = listener;
		synchronized (downloaders) {
			downloaders.add(this);
		}
	}


	public void abortRunningRequests() {
		for(final Long requestID: requestIDs){
			Log.d(LOG_TAG,"TileDownloader: trying to abort id: "+requestID);
			HttpRequestManager.getInstance().cancelRequest(requestID);
		}
		clearQueue();
	}
	public void clearQueue(){
		// Clearing the shared RequestManager queue drops the queued requests of every downloader
		// without a callback, so every downloader forgets its keys and can request them again.
		synchronized (downloaders) {
			for (TileDownloader d : downloaders) {
				d.requestedTiles.clear();
			}
		}
		RequestManager.getInstance().clearQueue();
	}

	public boolean isRequested(String key){
		return requestedTiles.contains(key);
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Requests of other types are ignored. Removing the key lets a later requestTile retry it,
		// and an exception from the listener is logged rather than thrown.
		if(request instanceof TileRequest){
			try{
				final TileRequest tileReq = (TileRequest)request;
				Log.w(LOG_TAG, "onAborted: retCode " + request.getReturnCode() + " for tile " + tileReq.getKey());
				requestedTiles.remove(tileReq.getKey());
				listener.onAborted(request);
			}catch (final Exception e) {
				MDVLogger.e(LOG_TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		listener.onContentUpdate(request);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if(request instanceof TileRequest){
			final TileRequest tileReq = (TileRequest)request;
			// The key is freed before the listener is called, so the listener can request the same
			// tile again from inside the callback.
			requestedTiles.remove(tileReq.getKey());
			listener.onResponseReceived(request);
		}
	}

	public int queueSize() {
		// Counts keys with an outstanding request, not the entries of the shared RequestManager
		// queue.
		return requestedTiles.size();
	}

	public void requestTile(String key, boolean prioritized) {
		// A key still in requestedTiles is not requested again, even when prioritized is set.
		if(requestedTiles.contains(key)){
			Log.d(LOG_TAG, "Tile "+key+" already requested.");
		}else{
			final String url = tileStorageFormatter.generateUrl(key);
			Log.d(LOG_TAG, "Tile "+key+" requested.");
			final TileRequest request = new TileRequest(url, key, this);
			if(prioritized)
				request.setPriority(PriorityRunnable.PRIORITY_HIGH);
			synchronized (requestIDs) {
				final long requestID = request.getRequestID();
				requestIDs.add(requestID);
			}
			RequestManager.getInstance().enqueue(request, prioritized);
			requestedTiles.add(key);	
		}
	}

	public void requestTilesForRoute(List<RoutePoint> route, MapConfiguration mapConfig, final int zoomLevel){
		// Tiles are requested unprioritized in the TreeSet's string order, and each one passes
		// through the duplicate check in requestTile.
		final Iterator<String> iter = tilesForRoute(route, mapConfig, zoomLevel).iterator();
		while(iter.hasNext()){
			requestTile(iter.next(), false);
		}
	}


}
