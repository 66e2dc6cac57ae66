/*
 * Tile cache registered under the name "shared_gis".
 */
package com.ixvatro.efa.gis;

import com.ixvatro.common.util.storage.TilesCache;

public class LinkedGISDataCache extends TilesCache {

    public LinkedGISDataCache() {
        super("shared_gis");
    }

}
