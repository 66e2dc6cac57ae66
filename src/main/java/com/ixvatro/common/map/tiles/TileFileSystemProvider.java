package com.ixvatro.common.map.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;

import java.io.IOException;

/**
 * Tile provider backed by an ExternalStorageManager cache; only the byte[] update and reads work.
 */
public class TileFileSystemProvider implements ITileProvider {

	private static final String LOG_TAG = "TileFileSystemProvider";
	private ICache tilesCache;

	public TileFileSystemProvider(Context context){
		this(context, false, "map");
	}


	public TileFileSystemProvider(Context context, boolean shared, String name){
		// A null context is rejected even though the constructor does not otherwise use it.
		if(context == null)
			throw new IllegalArgumentException("I need a context to work with!");

		tilesCache = ExternalStorageManager.createCache(name, shared);
		//register the cache with the ExternalStorageManager
		if(tilesCache != null)
			tilesCache = ExternalStorageManager.getInstance().registerCache(tilesCache);
	}


	/**
	 * gets the Tile from the FS
	 * 
	 */
	@Override
	public Bitmap getTile(String key) {
		long begin = SystemClock.elapsedRealtime();

		Bitmap t = null;

		try {
			// If no cache could be created, tilesCache is null and no data is loaded.
			byte[] data = tilesCache != null ? tilesCache.loadFile(key) : null;

			// Missing data or undecodable bytes give null; no error is raised.
			if(data != null)
				t = BitmapFactory.decodeByteArray(data, 0, data.length);
		}catch (final IOException e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
		// Only successful loads are timed in the log.
		if(t != null){
			final long elapsed = SystemClock.elapsedRealtime()-begin;
			MDVLogger.d(LOG_TAG,"Loading bitmap from file "+ key+" took: "+elapsed);
		}
		return t;
	}


	public ICache getTilesCache() {
		return tilesCache;
	}


	/**
	 * returns true if the tile is in cache
	 */

	@Override
	public boolean hasTile(String key) {
		return tilesCache != null && tilesCache.inCache(key);
	}

	/**
	 * deregisters the tiles cache from the ExternalStorageManager
	 * 
	 */
	public void removeCaches(){
		// After this call the provider still holds the cache reference.
		if(tilesCache != null)
			ExternalStorageManager.getInstance().deregisterCache(tilesCache);
	}


	// **********************************************************
	// Working with tiles
	// **********************************************************

	@Override
	public void removeTile(String key) {
		//NOT USABLE
	}

	/**
	 * not implemented, only logs a warning
	 */
	@Override
	public void touchTile(String key) {
		MDVLogger.w(LOG_TAG, "not implemented");
	}


	/**
	 * does nothing; tiles are only stored as byte[]
	 */
	@Override
	public synchronized void updateTile(String key, Bitmap tile) {
		//NOT USABLE
	}

	
	/**
	 * stores the tile in the filesystem
	 */
	@Override
	public synchronized void updateTile(String key, byte[] tile) {
		long begin = SystemClock.elapsedRealtime();
		
		try {
			// A write failure is only logged; the caller is not told. Without a cache nothing is
			// written.
			if(tilesCache != null)
				tilesCache.writeFile(key, tile);
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
		MDVLogger.d(LOG_TAG, "Updating tile byte[]" + key +" took: "+(SystemClock.elapsedRealtime()-begin));
	}

}
