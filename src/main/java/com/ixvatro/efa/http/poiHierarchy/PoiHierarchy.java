/*
 * Mirrors one node of the POI hierarchy tree: its identifying strings and its child nodes, which
 * hold the same fields in turn.
 */
package com.ixvatro.efa.http.poiHierarchy;

import java.util.ArrayList;

/**
 * A node of the POI hierarchy (e.g. "poiHierarchy:..."), with its sub-hierarchies; stored as JSON
 * with Gson by PoiManager.
 */
public class PoiHierarchy {
	private String hierarchy;
	private String value;
	private String poiID;
	private String locality;
	private String name;
	/**
	 * Children are kept in the order they were added.
	 */
	private ArrayList<PoiHierarchy> subHierarchies = new ArrayList<PoiHierarchy>();

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setPoiID(String poiID) {
		this.poiID = poiID;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<PoiHierarchy> getSubHierarchies() {
		// The list is recreated when the field is null, so callers always get a list to read or
		// add to; the list returned is the live field.
		if (subHierarchies == null)
			subHierarchies = new ArrayList<PoiHierarchy>();
		return subHierarchies;
	}
}
