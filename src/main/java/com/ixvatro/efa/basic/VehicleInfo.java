/*
 * Describes a tracked vehicle from two angles: a position sample and an identification record. The
 * position sample holds current and previous coordinates and timestamps plus a mot value and id.
 * The identification record holds an identifier, direction text, line name and match quality. Each
 * non-default constructor fills only one of these groups and leaves the other at Java defaults.
 * toShortString reports the identification side and toString the position side. Unlike the other
 * classes here, it is not Serializable.
 */
package com.ixvatro.efa.basic;

public class VehicleInfo {
	private String towards;

	private String lineName;

	private int matchQuality;

	/**
	 * x, y, timestamp, mot, vehicleIdentifier and id are package-private, so classes in this
	 * package can read and write them without the accessors.
	 */
	double x;
	double y;
	long timestamp;
	private double xPrevious;
	private double yPrevious;
	private long timestampPrevious;

	int mot;

	String vehicleIdentifier;
	int id;

	/**
	 * Leaves every number at 0 and every string at null.
	 */
	public VehicleInfo() {
	}

	/**
	 * Fills only the position group; towards and lineName stay null and matchQuality stays 0.
	 */
	public VehicleInfo(double x, double y, long timestamp, double xPrevious,
			double yPrevious, long timestampPrevious, int mot,
			String vehicleIdentifier, int id) {
		super();
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
		this.xPrevious = xPrevious;
		this.yPrevious = yPrevious;
		this.timestampPrevious = timestampPrevious;
		this.mot = mot;
		this.vehicleIdentifier = vehicleIdentifier;
		this.id = id;
	}

	/**
	 * Copies only vehicleIdentifier, towards, lineName and matchQuality, so coordinates,
	 * timestamps, mot and id of the copy are 0; a null argument throws NullPointerException on the
	 * first getter call.
	 */
	public VehicleInfo(VehicleInfo byJourneyIdentifier) {
		this(byJourneyIdentifier.getVehicleIdentifier(), byJourneyIdentifier
				.getTowards(), byJourneyIdentifier.getLineName(),
				byJourneyIdentifier.getMatchQuality());
	}

	/**
	 * Fills only the identification group; all coordinates, timestamps, mot and id stay 0.
	 */
	public VehicleInfo(String vehicleIdentifier, String towards,
			String lineName, int matchQuality) {
		super();
		this.vehicleIdentifier = vehicleIdentifier;
		this.towards = towards;
		this.lineName = lineName;
		this.matchQuality = matchQuality;
	}

	public int getId() {
		return id;
	}

	public String getLineName() {
		return lineName;
	}

	public int getMatchQuality() {
		return matchQuality;
	}

	public int getMot() {
		return mot;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getTimestampPrevious() {
		return timestampPrevious;
	}

	public String getTowards() {
		return towards;
	}

	public String getVehicleIdentifier() {
		return vehicleIdentifier;
	}

	public double getX() {
		return x;
	}

	public double getxPrevious() {
		return xPrevious;
	}

	public double getY() {
		return y;
	}

	public double getyPrevious() {
		return yPrevious;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTimestampPrevious(long timestampPrevious) {
		this.timestampPrevious = timestampPrevious;
	}

	public void setTowards(String towards) {
		this.towards = towards;
	}

	public void setVehicleIdentifier(String vehicleIdentifier) {
		this.vehicleIdentifier = vehicleIdentifier;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setxPrevious(double xPrevious) {
		this.xPrevious = xPrevious;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setyPrevious(double yPrevious) {
		this.yPrevious = yPrevious;
	}

	/**
	 * Covers identifier, id, match quality, line name and direction, but no coordinates or
	 * timestamps.
	 */
	public String toShortString() {
		return "VehicleInfo [vehicleIdentifier=" + vehicleIdentifier + ", id="
				+ id + ", matchQuality=" + matchQuality + ", linename="
				+ lineName + ", towards=" + towards + "]";
	}

	@Override
	public String toString() {
		// Covers identifier, id and the position group; the rating entry is always printed empty
		// because an empty literal is concatenated, and lineName, towards and matchQuality do not
		// appear.
		return "VehicleInfo [vehicleIdentifier=" + vehicleIdentifier + ", id="
				+ id + ", rating=" + "" + ", timestamp=" + timestamp + ", mot="
				+ mot + ", x=" + x + ", y=" + y + ", xPrevious=" + xPrevious
				+ ", yPrevious=" + yPrevious + ", timestampPrevious="
				+ timestampPrevious + "]";
	}
}
