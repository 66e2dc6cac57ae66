/*
 * Reference-counted tile cache stored in the "shared_netplan_tiles" folder.
 */
package com.ixvatro.common.util.storage;

public class LinkedNetPlanTilesCache extends LinkedCache {
	
	public LinkedNetPlanTilesCache() {
		super("shared_netplan_tiles");
	}

}
