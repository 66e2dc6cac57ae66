/*
 * Interface for a keyed tile store: check, touch, read, remove, and write tiles as bitmaps or raw
 * bytes.
 */
package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

public interface ITileProvider {
	public boolean hasTile(String key);
	public void touchTile(String key);
	public Bitmap getTile(String key);
	public void removeTile(String key);
	public void updateTile(String key, Bitmap tile);
	public void updateTile(String key, byte[] tileData);

}
