/*
 * Preset for the OSM tag: takes its config, base URL and extension from the OSM layer-1 settings
 * in AppConfig and caches tiles under "osm".
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

public class MapTypeOSM extends MapType {
	public MapTypeOSM(){
		mapConfigUrl = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_osm;
		mapBaseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_OSM_Layer1_Extension;
		cacheName = "osm";
	}

}
