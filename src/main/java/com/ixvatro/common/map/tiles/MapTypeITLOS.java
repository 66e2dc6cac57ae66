package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * Preset selected by the "IT_LOS" tag: map broker tiles from the IT_LOS base URL, laid out on the
 * zoom grid of the OSM configuration.
 */
public class MapTypeITLOS extends MapType {

	public MapTypeITLOS(){
	  mapConfigUrl = AppConfig.getInstance().Map_OSM_Layer1_ConfigFile;
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_it_los;
		mapBaseUrl = AppConfig.getInstance().Map_IT_LOS_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_OSM_Layer1_Extension;
		// "it_los" makes TileManager build the map broker URLs.
		cacheName = "it_los";
	}

}
