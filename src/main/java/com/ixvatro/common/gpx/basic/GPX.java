/*
 * Holds the parsed content of a GPX file (tracks, standalone waypoints, metadata and a file name)
 * and converts it into the app's Trip and Odv types. toTrips turns each track into a Trip whose
 * segments become PartialTrips with routes, and waypointsToOdvs maps waypoints through
 * waypointToOdv. Both convert WGS84 decimal degrees into the coordinate system named by
 * AppConfig's Map_Name, and both return an empty list when there is nothing to convert or no
 * transformer can be built.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;

public class GPX {
	
	/**
	 * Stays null until addTrack or setTracks runs; toTrips treats null as no tracks.
	 */
	private List<GPXTrack> tracks;
	private List<GPXWaypoint> wayPoints;
	private GPXMetaData metaData;
	private String filename;
	
	public static GPX fromTrip(Trip trip){
		return null;
	}
	
	public void addTrack(GPXTrack track){
		if (tracks == null)
			tracks = new ArrayList<GPXTrack>();
		tracks.add(track);
	}
	
	public String getFilename() {
		return filename;
	}
	
	/**
	 * Checks in fixed order: track name, track description, metadata name, metadata description.
	 * Null and empty strings count as missing, so a track with an empty name and the description
	 * "Loop" is labelled "Loop"; returns null when all four are missing.
	 */
	public String getLabelOfTrack(GPXTrack track){
		if (track.getName() != null && track.getName().length() > 0){
			return track.getName();
		} else if (track.getDescription() != null && track.getDescription().length() > 0){
			return track.getDescription();
		} else if (metaData!=null && metaData.getName() != null && metaData.getName().length() > 0){
			return metaData.getName();
		} else if (metaData!=null && metaData.getDescription() != null && metaData.getDescription().length() > 0){
			return metaData.getDescription();
		} else 
			return null;
	}
	
	public GPXMetaData getMetaData() {
		return metaData;
	}
	
	public List<GPXTrack> getTracks() {
		return tracks;
	}
	
	public List<GPXWaypoint> getWayPoints() {
		return wayPoints;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void setMetaData(GPXMetaData metaData) {
		this.metaData = metaData;
	}
	
	public void setTracks(List<GPXTrack> tracks) {
		this.tracks = tracks;
	}
	
	public void setWayPoints(List<GPXWaypoint> wayPoints) {
		this.wayPoints = wayPoints;
	}

	public List<Trip> toTrips() {
		List<Trip> trips;
		// Null tracks give an empty list rather than null, so callers can iterate the result
		// directly.
		if (tracks == null){
			trips = new ArrayList<Trip>(0);
		} else {
			trips = new ArrayList<Trip>(tracks.size());
			CoordinateTransformer coordTransformer;
			
			try {
				// One transformer serves the whole conversion. If building it throws, an empty
				// list is returned even when tracks exist.
				coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]",AppConfig.getInstance().Map_Name);
			} catch (Exception ex){
				MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", ex);
				trips = new ArrayList<Trip>(0);
				return trips; 
			}
			
			for (GPXTrack track : tracks) {
				Trip trip= new Trip();
				trips.add(trip);
				trip.setElevationData(track.getElevationData());
				trip.setLabel(getLabelOfTrack(track));
				if (track.getTrackSegments() != null){
					int i = 0;
					for (GPXTrackSegment trkSeg : track.getTrackSegments()) {

						PartialTrip pt = new PartialTrip();
						Route route = new Route();
						pt.setRoute(route);
						trip.addPartialTrip(pt);
						if(trkSeg.getTrackPoints() != null){
							int j = 0;
							for (GPXWaypoint trkPt : trkSeg.getTrackPoints()) {
								// Only the first point of the first segment becomes an origin and
								// only the last point of the last segment a destination. With one
								// segment of one point, the origin branch matches and the else-if
								// is skipped, so no destination is set.
								if (j == 0 && i==0){
									// origin
									Odv origin = waypointToOdv(trkPt);
									pt.setOrigin(origin);
								} else if (j == trkSeg.getTrackPoints().size() - 1 && i == track.getTrackSegments().size()-1 ){
									// dest
									Odv destination = waypointToOdv(trkPt);
									pt.setDestination(destination);
								}
								
								// Coordinate takes longitude as x and latitude as y; the results
								// are narrowed to float for the route.
								Coordinate coord = coordTransformer.transformCoordinate(new Coordinate(trkPt.getLongitude(), trkPt.getLatitude()));
								route.addPoint((float)coord.getX(), (float)coord.getY());
								j++;
							}
						}
						i++;
					}
				}
			}
		}
		return trips;
	}

	public List<Odv> waypointsToOdvs() {
		List<Odv> list;
		
		if (wayPoints == null){
			list = new ArrayList<Odv>(0);
		} else {
			list = new ArrayList<Odv>(wayPoints.size());
			
			try {
				// If building a transformer throws, an empty list is returned before any waypoint
				// is converted; each waypoint is converted by waypointToOdv with a transformer
				// built there.
				new CoordinateTransformer("WGS84[DD.ddddd]",AppConfig.getInstance().Map_Name);
			} catch (Exception ex){
				MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", ex);
				list = new ArrayList<Odv>(0);
				return list; 
			}
			
			for (GPXWaypoint wpt : wayPoints) {
				Odv odv = waypointToOdv(wpt);
				// A waypoint comes back null when its transformer could not be built, and it is
				// left out.
				if (odv != null)
					list.add(odv);	
			}
		}
		
		return list;
	}

	/**
	 * Builds a new transformer on each call and copies name and description onto the Odv; returns
	 * null if the transformer cannot be built.
	 */
	private Odv waypointToOdv(GPXWaypoint wpt) {
		CoordinateTransformer coordTransformer;

		try {
			coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]",AppConfig.getInstance().Map_Name);
		} catch (Exception ex){
			MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", ex);
			return null; 
		}
		Coordinate coord = coordTransformer.transformCoordinate(new Coordinate(wpt.getLongitude(), wpt.getLatitude()));
		Odv odv = new Odv(coord.getX(), coord.getY());
		odv.setName(wpt.getName());
		odv.setDescription(wpt.getDescription());
		return odv;
	}
	
	
}
