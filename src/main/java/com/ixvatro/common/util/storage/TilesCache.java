/*
 * Base for system-owned tile caches, each pruned by a FiFoCachePolicy.
 */
package com.ixvatro.common.util.storage;

public class TilesCache extends ICache {
	public TilesCache(final String directory) {
		super(directory, new FiFoCachePolicy(), ICache.OWNERSHIP_SYSTEM);
	}
}
