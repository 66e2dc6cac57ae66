/*
 * Reference-counted tile cache stored in the "shared_map_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class LinkedMapTilesCache extends LinkedCache {
	
	public LinkedMapTilesCache() {
		super("shared_map_tiles");
	}

}
