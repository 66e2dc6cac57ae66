/*
 * Preset for the OSM_INVERSE tag: reads the OSM inverse layer-1 settings, caches tiles under
 * "osm_inverse", and shows the same display string as the OSM preset.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

public class MapTypeOSMInverse extends MapType {
	public MapTypeOSMInverse(){
		mapConfigUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile;
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_osm;
		mapBaseUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_OSM_Inverse_Layer1_Extension;
		cacheName = "osm_inverse";
	}

}
