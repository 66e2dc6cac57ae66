package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * Preset selected by the "IT_LOS" tag.
 */
public class MapTypeITLOS extends MapType {

	public MapTypeITLOS(){
	  // Here the configuration comes from the IT_LOS base URL entry, and the remaining fields use
	  // the OSM entries.
	  mapConfigUrl = AppConfig.getInstance().Map_IT_LOS_BaseUrl;
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_osm;
		mapBaseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_OSM_Layer1_Extension;
		// Same cache name as MapTypeOSM, so these two types share cached tiles.
		cacheName = "osm";
	}

}
