/*
 * System-owned tile cache stored in the "top_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class TopMapTilesCache extends TilesCache {
	
	public TopMapTilesCache() {
		super("top_tiles");
	}

}
