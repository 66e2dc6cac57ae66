/*
 * Reference-counted tile cache stored in the "shared_osm_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class LinkedOSMMapTilesCache extends LinkedCache {
	
	public LinkedOSMMapTilesCache() {
		super("shared_osm_tiles");
	}

}
