/*
 * Holds a tile key; two Tile objects are equal when their keys are equal, and the bitmap field is
 * always null.
 */
package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

public class Tile {

	@SuppressWarnings("unused")
	private final Bitmap tile = null;

	private String key = null;

	public Tile(String key){
		this.key = key;
	}

	@Override
	public boolean equals(Object other) {
		if(!(other instanceof Tile))
			return false;
		return ((Tile)other).key.equals(key);
	}

}
