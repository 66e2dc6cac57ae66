/*
 * Reference-counted tile cache stored in the "shared_top_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class LinkedTopMapTilesCache extends LinkedCache {
	
	public LinkedTopMapTilesCache() {
		super("shared_top_tiles");
	}

}
