/*
 * Holds one GPX point: latitude and longitude, altitude, time, name, description, source, type and
 * links. It serves both as a standalone waypoint and as a track point. GPX builds an Odv from its
 * longitude and latitude. GPXTrack reads its time for durations and treats zero or less as
 * missing.
 */
package com.ixvatro.common.gpx.basic;

import java.util.ArrayList;
import java.util.List;

public class GPXWaypoint{
	private String name;
	private String description;
	private double altitude;
	private long time;
	private double latitude;
	private double longitude; 
	
	private String src;
	private String type;
	private List<GPXLink> links;
	
	public GPXWaypoint() {
		super();
	}

	/**
	 * Takes latitude first and longitude second, the reverse of the x/y order GPX passes to
	 * Coordinate.
	 */
	public GPXWaypoint(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void addLink(GPXLink link){
		if(links==null)
			links = new ArrayList<GPXLink>();
		links.add(link);
	}
	
	/**
	 * Fields are copied by assignment, so the clone shares the links list with the original. Time
	 * is not assigned and stays zero in the clone.
	 */
	public GPXWaypoint copy(){
		GPXWaypoint clone = new GPXWaypoint(latitude,longitude);
		
		clone.altitude = this.altitude;
		clone.description = this.description;
		clone.links = this.links;
		clone.name = this.name;
		clone.src = this.src;
		clone.type = this.type;
		
		return clone;
	}
	
	public double getAltitude() {
		return altitude;
	}
	public String getDescription() {
		return description;
	}
	public double getLatitude() {
		return latitude;
	}
	public List<GPXLink> getLinks() {
		return links;
	}
	public double getLongitude() {
		return longitude;
	}
	public String getName() {
		return name;
	}
	
	public String getSrc() {
		return src;
	}
	
	public long getTime() {
		return time;
	}
	
	public String getType() {
		return type;
	}
	
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLinks(List<GPXLink> links) {
		this.links = links;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSrc(String src) {
		this.src = src;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
}
