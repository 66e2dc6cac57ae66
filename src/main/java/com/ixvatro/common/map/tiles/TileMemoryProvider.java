/*
 * Keeps map tile bitmaps in memory under string keys, with a least-recently-used order held in a
 * separate key list. Tiles enter through either updateTile overload, byte arrays being decoded to
 * ARGB_8888 first. Each new tile adds its estimated size and may evict the oldest keys until the
 * total fits MAX_MEMORY_BYTES. touchTile and repeat updates move a key to the newest end, while
 * getTile leaves the order unchanged.
 */
package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvatro.common.util.MDVLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TileMemoryProvider implements ITileProvider{

	public static int MAX_MEMORY_BYTES = 10*1000*1000;
	
	 /**
	  * Keys ordered from oldest to newest use; index 0 is the next one evicted.
	  */
	 private final List<String> lastAccess = Collections.synchronizedList(new LinkedList<String>());
	 private final Map<String, Bitmap> tiles = Collections.synchronizedMap(new HashMap<String, Bitmap>()); 
	 private int usedMemory = 0;
	 
	 private final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	 
	 public TileMemoryProvider(){
		 bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		 bitmapOptions.inDither = false;
	 }
	 

	public void clear() {
		tiles.clear();
		lastAccess.clear();
		usedMemory=0;
	}

	@Override
	public synchronized Bitmap getTile(String key) {
		return tiles.get(key);
	}
	
	public int getUsedMemory(){
		return usedMemory;
	}

	@Override
	public boolean hasTile(String key) {
		return tiles.containsKey(key);
	}

	private synchronized void removeExceedingTiles(){
		// A 256x256 tile counts 196,608 bytes, so 50 such tiles total 9,830,400 and fit, while the
		// 51st brings the total to 10,027,008 and evicts the oldest.
		while(usedMemory > MAX_MEMORY_BYTES){
			String oldestTile = lastAccess.get(0);
			Bitmap bitmap = tiles.get(oldestTile);
			lastAccess.remove(0);
			usedMemory -= bitmap.getHeight()*bitmap.getWidth()*3;
			tiles.remove(oldestTile);
			bitmap.recycle();
			MDVLogger.v("TileMemoryProvider", "TileMemoryProvider removed exceeding tiles, used memory is now "+usedMemory+", removed key: "+oldestTile);
		}
	}

	@Override
	public synchronized void removeTile(String key) {
		lastAccess.remove(key);
		Bitmap bitmap = tiles.get(key);
		usedMemory -= bitmap.getHeight()*bitmap.getWidth()*3;
		tiles.remove(key);
		bitmap.recycle();

	}
	
	public String toString(){
		String result = "";
		Iterator<String> iterator = tiles.keySet().iterator();
		while (iterator.hasNext()) {
			result = result + iterator.next() + " ";
		}
		return result;
	}


	@Override
	public synchronized void touchTile(String key) {
		// Keys not already tracked are ignored, so touching never adds an entry.
		if(lastAccess.remove(key)){
			lastAccess.add(key);
		}		
	}

	@Override
	public synchronized void updateTile(String key, Bitmap tile) {
		Bitmap exTile = tiles.get(key);
		// An existing key keeps its old bitmap; the passed one is not stored and only the key
		// moves to the newest end.
		if(exTile==null){
			tiles.put(key, tile);
			usedMemory += tile.getHeight()*tile.getWidth()*3; 
			// Eviction runs before the key is appended below, so the new tile is not a candidate
			// in this pass.
			removeExceedingTiles();
		}
		else{
			lastAccess.remove(key);
		}
		lastAccess.add(key);	
	}


	@Override
	public synchronized void updateTile(String key, byte[] tile) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(tile,0,tile.length, bitmapOptions);
		if(bitmap==null){
			return;
		}
		updateTile(key, bitmap);
	}

}
