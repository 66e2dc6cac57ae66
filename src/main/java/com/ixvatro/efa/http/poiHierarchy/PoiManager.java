/*
 * Stores one PoiHierarchy tree as Gson JSON in an app preference under MAP_POI_PREF_KEY and reads
 * it back. loadPoiHierarchies returns a new empty PoiHierarchy when nothing is stored.
 */
package com.ixvatro.efa.http.poiHierarchy;

import android.content.Context;

import com.google.gson.Gson;
import com.ixvatro.efa.profile.ProfileManager;

public class PoiManager {

	public static final String MAP_POI_PREF_KEY = "MAP_POI_PREF_KEY";
	private Context context;

	public PoiManager(Context context) {
		this.context = context;
	}

	public PoiHierarchy loadPoiHierarchies() {
		String savedPOIsArrayJson = ProfileManager.getInstance().getAppPreference(MAP_POI_PREF_KEY,"");
		if ("".equalsIgnoreCase(savedPOIsArrayJson)) {
			return new PoiHierarchy();
		}
		Gson gson = new Gson();
		PoiHierarchy poiHierarchy = gson.fromJson(savedPOIsArrayJson, PoiHierarchy.class);
		return poiHierarchy;
	}

	public void savePoiHierarchies(PoiHierarchy poi) {
		Gson gson = new Gson();
		String poiJsonString = gson.toJson(poi);
    ProfileManager.getInstance().setAppPreference(MAP_POI_PREF_KEY, poiJsonString);
	}

	/**
	 * Saves mainPoi only when the stored tree has no sub-hierarchies, so this method never
	 * overwrites an existing selection.
	 */
	public void synchronizePoiSelections(PoiHierarchy mainPoi) {
		PoiHierarchy savedPois = loadPoiHierarchies();
		// nothing saved yet, so store the given hierarchy
		if (savedPois.getSubHierarchies().size() == 0) {
			savePoiHierarchies(mainPoi);
		}
	}
}
