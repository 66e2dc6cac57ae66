/*
 * System-owned tile cache stored in the "netplan_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class NetPlanTilesCache extends TilesCache {
	
	public NetPlanTilesCache() {
		super("netplan_tiles");
	}

}
