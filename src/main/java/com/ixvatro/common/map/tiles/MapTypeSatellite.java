/*
 * Preset for the SATELLITE tag: uses the satellite layer-1 config, base URL and extension and the
 * satellite display string, and caches tiles under "sat".
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

public class MapTypeSatellite extends MapType {

	public MapTypeSatellite(){
		mapConfigUrl = AppConfig.getInstance().Map_Satellite_Layer1_ConfigFile;
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_satellite;
		mapBaseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
		cacheName = "sat";
	}

}
