/*
 * System-owned tile cache stored in the "osm_inverse_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class OSMInverseMapTilesCache extends TilesCache {
	
	public OSMInverseMapTilesCache() {
		super("osm_inverse_tiles");
	}

}
