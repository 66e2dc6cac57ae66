/*
 * Reference-counted tile cache stored in the "shared_hybrid_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class LinkedHybridMapTilesCache extends LinkedCache {
	
	public LinkedHybridMapTilesCache() {
		super("shared_hybrid_tiles");
	}

}
