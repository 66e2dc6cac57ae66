/*
 * System-owned tile cache stored in the "it_los" folder.
 */
package com.ixvatro.common.util.storage;

public class ITLOSMapTilesCache extends TilesCache {
	
	public ITLOSMapTilesCache() {
		super(TYPE_IT_LOS);
	}

}
