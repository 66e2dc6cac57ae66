/*
 * Preset for the NETPLAN tag: takes its config file, base URL and extension from the interactive
 * netplan layer-1 settings in AppConfig and caches tiles under "netplan".
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

public class MapTypeNetPlan extends MapType {

	public MapTypeNetPlan(){
		mapConfigUrl = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_ConfigFile;
		mapConfig = new MapConfiguration(mapConfigUrl, null);
		localizedName = R.string.map_type_netplan;
		mapBaseUrl = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_BaseUrl;
		mapExtension = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_Extension;
		cacheName = "netplan";
	}

}
