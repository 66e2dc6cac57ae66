/*
 * Reference-counted tile cache stored in the "shared_osm_inverse_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class LinkedOSMInverseMapTilesCache extends LinkedCache {
	
	public LinkedOSMInverseMapTilesCache() {
		super("shared_osm_inverse_tiles");
	}

}
