/*
 * Wraps an HTTP GET for one map tile, remembering the tile key and timing the run with the
 * elapsed-realtime clock; once the request has run it reports itself to the RequestManager
 * singleton.
 */
package com.ixvatro.common.map.tiles;

import android.os.SystemClock;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.util.MDVLogger;

public class TileRequest extends HttpGetRequest{
	

	/**
	 * Stays -1 until run has completed.
	 */
	private long duration = -1;
	private final String key;
	
	public TileRequest(String url, String tileKey, IHttpListener listener) {
		super(url, listener);
		key = tileKey;
	}
	
	public long getDuration(){
		return duration;
	}
	
	public String getKey(){
		return key;
	}
	
	
	@Override
	public void run(){
		MDVLogger.v("TileRequest", "Starting request for tile "+key+"....");
		long starttime = SystemClock.elapsedRealtime();
		super.run();
		duration = SystemClock.elapsedRealtime() - starttime;
		MDVLogger.v("TileRequest", "Tile request for "+key+" took "+duration+"ms.");
		RequestManager.getInstance().onRunnableFinished(this);
	}

}
