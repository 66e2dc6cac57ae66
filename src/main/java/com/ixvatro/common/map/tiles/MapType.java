/*
 * Describes one map layer preset and picks the preset for a tag in create. A preset holds a config
 * file, the MapConfiguration parsed from it, a display string resource, a tile base URL, a file
 * extension and a cache name. The field initializers hold the layer-1 defaults. Each subclass
 * constructor runs after them and overwrites every field, so a subclass first builds a
 * MapConfiguration from the layer-1 config file and then replaces it with its own.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

public class MapType {
	protected String mapConfigUrl = AppConfig.getInstance().Map_Layer1_ConfigFile;
	/**
	 * Built from mapConfigUrl, which must already be set, so this initializer has to stay below
	 * it; initializers run in textual order.
	 */
	protected MapConfiguration mapConfig = new MapConfiguration(mapConfigUrl, null);
	protected int localizedName = R.string.map_type_map;
	protected String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
	protected String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
	protected String cacheName = "map";

	/**
	 * Matching ignores case, so "osm" and "OSM" both give MapTypeOSM. An unknown tag throws
	 * IllegalArgumentException, and a null tag throws NullPointerException.
	 */
	public static MapType create(String mapTypeTag){
		MapType mapType = null;
		if(mapTypeTag.equalsIgnoreCase("MAP")){
			mapType = new MapType();
		}else if(mapTypeTag.equalsIgnoreCase("OSM")){
			mapType = new MapTypeOSM();
		} else if(mapTypeTag.equalsIgnoreCase("OSM_INVERSE")){
			mapType = new MapTypeOSMInverse();
		} else if(mapTypeTag.equalsIgnoreCase("IT_LOS")) {
			mapType = new MapTypeITLOS();
		} else if(mapTypeTag.equalsIgnoreCase("SATELLITE")){
			mapType = new MapTypeSatellite();
		} else if(mapTypeTag.equalsIgnoreCase("NETPLAN")){
			mapType = new MapTypeNetPlan();
		} else if(mapTypeTag.equalsIgnoreCase("TOP")){
			mapType = new MapTypeTop();
		} else {
			throw new IllegalArgumentException("Unknown MapType!");
		}
		return mapType;
	}

	public String getCacheName() {
		return cacheName;
	}

	public int getLocalizedName() {
		return localizedName;
	}

	public String getMapBaseUrl() {
		return mapBaseUrl;
	}

	public MapConfiguration getMapConfig() {
		return mapConfig;
	}

	public String getMapExtension() {
		return mapExtension;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public void setLocalizedName(int localizedName) {
		this.localizedName = localizedName;
	}

	public void setMapBaseUrl(String mapBaseUrl) {
		this.mapBaseUrl = mapBaseUrl;
	}

	public void setMapConfig(MapConfiguration mapConfig) {
		this.mapConfig = mapConfig;
	}

	public void setMapExtension(String mapExtension) {
		this.mapExtension = mapExtension;
	}


}
