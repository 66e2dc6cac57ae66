/*
 * Tile cache backed by the "hybrid_tiles" directory name.
 */
package com.ixvatro.common.util.storage;

public class HybridMapTilesCache extends TilesCache {

    public HybridMapTilesCache() {
        super("hybrid_tiles");
    }

}
