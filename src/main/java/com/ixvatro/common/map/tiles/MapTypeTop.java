/*
 * Preset for the TOP tag: reads the top layer-1 settings from AppConfig and caches tiles under
 * "top".
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

public class MapTypeTop extends MapType {
	public MapTypeTop(){
		mapConfigUrl = AppConfig.getInstance().Map_Top_Layer1_ConfigFile;
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_top;
		mapBaseUrl = AppConfig.getInstance().Map_Top_Layer1_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_Top_Layer1_Extension;
		cacheName = "top";
	}

}
