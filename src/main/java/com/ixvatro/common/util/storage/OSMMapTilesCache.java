/*
 * System-owned tile cache stored in the "osm_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class OSMMapTilesCache extends TilesCache {
	
	public OSMMapTilesCache() {
		super("osm_tiles");
	}

}
