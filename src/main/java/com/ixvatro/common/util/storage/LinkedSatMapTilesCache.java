/*
 * Reference-counted tile cache stored in the "shared_sat_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class LinkedSatMapTilesCache extends LinkedCache {
	
	public LinkedSatMapTilesCache() {
		super("shared_sat_tiles");
	}

}
