/*
 * Stores file-level GPX metadata: name, author, description, time, links and extension elements
 * keyed by element name. The add methods create the list and the map on first use, so the getters
 * return null until something is added or set. GPX.getLabelOfTrack falls back on the name and
 * description here.
 */
package com.ixvatro.common.gpx.basic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPXMetaData {
	private String name;
	private String authorName;
	private String description;
	private long time;
	private List<GPXLink> links;
	
	// Extensions
	private Map<String, String> extensions;
	
	/**
	 * A second entry with the same element name replaces the earlier content.
	 */
	public void addExtension(String elementName, String content){
		if (extensions == null)
			extensions = new HashMap<String, String>();
		extensions.put(elementName, content);
	}
	
	
	public void addLink(GPXLink link){
		if (links == null)
			links = new ArrayList<GPXLink>();
		links.add(link);
	}
	
	/**
	 * The clone shares the same links list, so a link added to one appears in both, and the
	 * clone's extensions map stays null.
	 */
	public GPXMetaData copy(){
		GPXMetaData clone = new GPXMetaData();
		
		clone.authorName = this.authorName;
		clone.description = this.description;
		clone.name = this.name;
		clone.time = this.time;
		clone.links = this.links;
		
		return clone;
	}
	
	public String getAuthorName() {
		return authorName;
	}
	
	public String getDescription() {
		return description;
	}

	public Map<String, String> getExtensions() {
		return extensions;
	}
	
	public List<GPXLink> getLinks() {
		return links;
	}
	
	public String getName() {
		return name;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setExtensions(Map<String, String> extensions) {
		this.extensions = extensions;
	}
	public void setLinks(List<GPXLink> links) {
		this.links = links;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTime(long time) {
		this.time = time;
	}


	
}
