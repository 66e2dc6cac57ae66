/*
 * Holds the fields of a transport line and converts them to and from a colon-separated EFA line
 * ID: setFromEfaID splits an ID into net, branch, id, extension, direction and project, and
 * getEfaLineID joins those six fields back into the same shape. Two null-tolerant equality checks
 * compare different subsets of the fields. getBoundingBox spans every route point of the attached
 * LineStopSequence, so that sequence must be set first.
 */
package com.ixvatro.efa.basic;

import android.graphics.Rect;
import android.os.SystemClock;

import java.io.Serializable;

/**
 * Describes a transport line and its EFA line ID parts.
 */
public class Line implements Serializable {
	public static final int UNDEFINED_MOT = Integer.MAX_VALUE; // use when unknown!

	/**
	 * Positions of the parts after splitting an EFA line ID on ':', in the order
	 * net:branch+line:extension:direction:project; branch and line number share index 1.
	 */
	public static final int LINEID_SUBNET_INDEX = 0;
	public static final int LINEID_LINEID_INDEX = 1;
	public static final int LINEID_LINE_EXT_INDEX = 2;
	public static final int LINEID_DIRECTION_INDEX = 3;
	public static final int LINEID_PROJECT_INDEX = 4;

	private int motType = UNDEFINED_MOT;
	private String branch;
	private String description;
	private String destination;
	private String direction;
	private String extension;
	private String id;

	/**
	 * Must be set before getBoundingBox, which iterates its routes without a null check.
	 */
	private LineStopSequence lineStopSequence;
	private String lineVersion;
	private String name;
	private String net;
	private String number;

	private String project;

	/**
	 * Starts as an empty string, while every other String field starts null.
	 */
	private String tag = "";
	
	/**
	 * For each of id, branch, name, number and direction, the three clauses together require both
	 * values null or both equal, so a null on one side only fails. Taking a Line, it overloads
	 * Object.equals rather than overriding it, so hash-based collections and calls through an
	 * Object reference do not use it.
	 */
	public boolean equals(Line line) {
		return line != null
				&& (this.id == null || line.id == null || this.id.equals(line.id))
				&& (this.id != null || line.id == null) && (this.id == null
						|| line.id != null)
				&& (this.branch == null || line.branch == null || this.branch
						.equals(line.branch))
				&& (this.branch != null || line.branch == null)
				&& (this.branch == null || line.branch != null)
				&& (this.name == null || line.name == null || this.name
						.equals(line.name))
				&& (this.name != null || line.name == null) && (this.name == null
						|| line.name != null)
				&& (this.number == null || line.number == null || this.number
						.equals(line.number))
				&& (this.number != null || line.number == null)
				&& (this.number == null || line.number != null)
				&& (this.direction == null || line.direction == null || this.direction
						.equals(line.direction))
				&& (this.direction != null || line.direction == null)
				&& (this.direction == null || line.direction != null);
	}

	/**
	 * Same rule as equals, but compares net and project in place of name and number; id, branch
	 * and direction are checked by both.
	 */
	public boolean equalsWihtouName(Line line) {
		return line != null
				&& (this.id == null || line.id == null || this.id.equals(line.id))
				&& (this.id != null || line.id == null) && (this.id == null
						|| line.id != null)
				&& (this.branch == null || line.branch == null || this.branch
						.equals(line.branch))
				&& (this.branch != null || line.branch == null)
				&& (this.branch == null || line.branch != null)
				&& (this.net == null || line.net == null || this.net
						.equals(line.net))
				&& (this.net != null || line.net == null) && (this.net == null
						|| line.net != null)
				&& (this.project == null || line.project == null || this.project
						.equals(line.project))
				&& (this.project != null || line.project == null)
				&& (this.project == null || line.project != null)
				&& (this.direction == null || line.direction == null || this.direction
						.equals(line.direction))
				&& (this.direction != null || line.direction == null)
				&& (this.direction == null || line.direction != null);
	}

	public Rect getBoundingBox() {
		SystemClock.elapsedRealtime();
		double minX = Double.MAX_VALUE;
		// The maxima start at the most negative double, so negative coordinates count too. With no
		// points, the casts produce extreme int values.
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		// Every point of every route widens the box; a single point (3, 7) makes both X limits 3
		// and both Y limits 7.
		for (Route r : lineStopSequence.getRoutes())
			for (RoutePoint p : r.getPoints()) {
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				minY = Math.min(minY, p.y);
				maxY = Math.max(maxY, p.y);
			}
		// Top takes maxY and bottom minY, so points (2, 5) and (8, 1) give Rect(2, 5, 8, 1); the
		// casts truncate fractional coordinates toward zero.
		return new Rect((int) minX, (int) maxY, (int) maxX, (int) minY);
	}

	public String getBranch() {
		return branch;
	}

	public String getDescription() {
		return description;
	}

	public String getDestination() {
		return destination;
	}

	public String getDirection() {
		return direction;
	}

	/**
	 * Each non-null field replaces its placeholder and the rest are then erased, so the separators
	 * always stay: net a, branch 12, id 345, extension x, direction H and project p give
	 * a:12345:x:H:p, and all fields null give ::::.
	 */
	public String getEfaLineID(){
		String efaID = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";

		if(getNet() != null)
			efaID = efaID.replaceAll("<net>", getNet());
		
		if(getBranch() != null)
			efaID = efaID.replaceAll("<branch>", getBranch());
		
		if(getId() != null)
			efaID = efaID.replaceAll("<line>", getId());
		
		if(getExtension() != null)
			efaID = efaID.replaceAll("<lineExt>", getExtension());
		
		if(getDirection() != null)
			efaID = efaID.replaceAll("<dir>", getDirection());
		
		if(getProject() != null)
			efaID = efaID.replaceAll("<proj>", getProject());
		
		// remove placeholders that were not filled
		efaID = efaID.replaceAll("<net>", "");
		efaID = efaID.replaceAll("<branch>", "");
		efaID = efaID.replaceAll("<line>", "");
		efaID = efaID.replaceAll("<lineExt>", "");
		efaID = efaID.replaceAll("<dir>", "");
		efaID = efaID.replaceAll("<proj>", "");
		
		return efaID;
	}

	public String getExtension() {
		return extension;
	}

	public String getId() {
		return id;
	}

	public LineStopSequence getLineStopSequence() {
		return lineStopSequence;
	}

	public String getLineVersion() {
		return lineVersion;
	}

	public int getMotType() {
		return motType;
	}

	public String getName() {
		return name;
	}

	public String getNet() {
		return net;
	}

	public String getNumber() {
		return number;
	}

	public String getProject() {
		return project;
	}

	public String getTag() {
		return tag;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Leaves every field unchanged unless the split gives at least five parts; String.split drops
	 * trailing empty parts, so a:12345::: yields two parts and is ignored. Parsing a:12345:x:H:p
	 * sets net a, branch 12, id 345, extension x, direction H and project p, the inverse of
	 * getEfaLineID.
	 */
	public void setFromEfaID(String efaLineID){
		String[] lineIdParts = efaLineID.split(":");
		if(lineIdParts.length >= 5){
			String lineIDPatched = lineIdParts[Line.LINEID_LINEID_INDEX];
			// The second part needs at least two characters or substring throws; those two become
			// the branch and the rest the id.
			setBranch(lineIDPatched.substring(0,2));
			setId( lineIDPatched.substring(2, lineIDPatched.length()));
			setDirection( lineIdParts[Line.LINEID_DIRECTION_INDEX] );
			setExtension( lineIdParts[Line.LINEID_LINE_EXT_INDEX] );
			setNet(lineIdParts[Line.LINEID_SUBNET_INDEX]);
			setProject(lineIdParts[Line.LINEID_PROJECT_INDEX]);
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLineStopSequence(LineStopSequence lineStopSequence) {
		this.lineStopSequence = lineStopSequence;
	}

	public void setLineVersion(String lineVersion) {
		this.lineVersion = lineVersion;
	}

	public void setMotType(int motType) {
		this.motType = motType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
