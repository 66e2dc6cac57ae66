/*
 * Represents one GPX track: descriptive fields, links, elevation data and an ordered list of track
 * segments. GPX.toTrips reads the segments, the elevation data and the label fields to build a
 * Trip. getDurationString gives a readable duration from the first and last point times, or else
 * from an estimate based on the elevation data's length.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.util.ArrayList;
import java.util.List;

public class GPXTrack {
	private String name;
	private String src;
	private String type;
	private String description;
	private ElevationData elevationData;
	private List<GPXLink> links;
	private List<GPXTrackSegment> trackSegments;
	
	public void addLink(GPXLink link){
		if(links == null)
			links = new ArrayList<GPXLink>();
		links.add(link);
	}
	
	/**
	 * Segment order decides which points GPX.toTrips uses as origin and destination.
	 */
	public void addTrackSegment(GPXTrackSegment trackSegment){
		if (trackSegments == null)
			trackSegments = new ArrayList<GPXTrackSegment>();
		trackSegments.add(trackSegment);
	}
	
	public String getDescription() {
		return description;
	}
	
	
	/**
	 * Uses the time of the first point of the first segment and of the last point of the last
	 * segment. Both must be above zero, so start 1000 and end 61000 pass 60000 to DateTimeHelper.
	 * Otherwise, or with no segments, the result falls back to Trip.estimateDuration on the
	 * elevation data's length, which then requires elevation data to be set.
	 */
	public String getDurationString(){
		String durationString = null;
		
		if (trackSegments!=null && trackSegments.size() > 0 && trackSegments!=null && trackSegments.size() > 0 ){
			GPXTrackSegment first = trackSegments.get(0);
			GPXTrackSegment last = trackSegments.get(trackSegments.size()-1);
			long startTime = first.getTrackPoints().get(0).getTime();
			long endTime = last.getTrackPoints().get(last.getTrackPoints().size()-1).getTime();
			if (startTime>0 && endTime>0){
				durationString = DateTimeHelper.getDurationString(endTime-startTime,true);
			}
		}
		
		if (durationString == null){
			durationString = DateTimeHelper.getDurationString(Trip.estimateDuration(getElevationData().getLength(), 107),true);
		}
		
		return durationString;
	}
	

	public ElevationData getElevationData() {
		return elevationData;
	}

	public List<GPXLink> getLinks() {
		return links;
	}

	public String getName() {
		return name;
	}
	
	public String getSrc() {
		return src;
	}

	public List<GPXTrackSegment> getTrackSegments() {
		return trackSegments;
	}
	
	public String getType() {
		return type;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	
	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}
	public void setLinks(List<GPXLink> links) {
		this.links = links;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	public void setTrackSegments(List<GPXTrackSegment> trackSegments) {
		this.trackSegments = trackSegments;
	}
	public void setType(String type) {
		this.type = type;
	}
}
