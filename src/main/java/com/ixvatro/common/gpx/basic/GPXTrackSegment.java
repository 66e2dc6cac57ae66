/*
 * Holds one track segment's points in insertion order; the list stays null until a point is added
 * or a list is set.
 */
package com.ixvatro.common.gpx.basic;

import java.util.ArrayList;
import java.util.List;

public class GPXTrackSegment {
	private List<GPXWaypoint> trackPoints;
	
	public List<GPXWaypoint> getTrackPoints() {
		return trackPoints;
	}
	
	public void setTrackPoints(List<GPXWaypoint> trackPoints) {
		this.trackPoints = trackPoints;
	}
	
	public void addTrackPoint(GPXWaypoint trackPoint){
		if (trackPoints == null)
			trackPoints = new ArrayList<GPXWaypoint>();
		trackPoints.add(trackPoint);
	}
	
}
