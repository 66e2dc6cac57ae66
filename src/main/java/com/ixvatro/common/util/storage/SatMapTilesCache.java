/*
 * System-owned tile cache stored in the "sat_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class SatMapTilesCache extends TilesCache {
	
	public SatMapTilesCache() {
		super("sat_tiles");
	}

}
