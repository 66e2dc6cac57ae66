/*
 * Reference-counted tile cache stored in the "shared_it_los_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class LinkedITLOSMapTilesCache extends LinkedCache {

	public LinkedITLOSMapTilesCache() {
		super("shared_it_los_tiles");
	}

}
