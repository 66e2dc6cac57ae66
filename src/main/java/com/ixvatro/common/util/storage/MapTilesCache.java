/*
 * System-owned tile cache stored in the "map_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class MapTilesCache extends TilesCache {
	
	public MapTilesCache() {
		super("map_tiles");
	}

}
