package com.ixvatro.efa.ui.views.disruption;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * Container class grouping official {@link Note}-objects as well as 
 * community-driven {@link Report}-objects for a transport line together.
 */
public class LineStatus {


	private boolean isFavorite = false;
	private Line line = null;
	
	/**
	 * Reports start as an empty list. The constructor replaces the notes with the caller's list.
	 */
	private ArrayList<Note> notes = new ArrayList<Note>();
	private ArrayList<Report> reports = new ArrayList<Report>();

	/**
	 * Constructs a new instance of this class.
	 * {@link Report}-objects can be added after the construction of this object.
	 * @param line The {@link Line}-object represented by this LineStatus-object.
	 * @param notes The set of {@link Note}-objects relevant to this LineStatus-object.
	 */
	public LineStatus(Line line, ArrayList<Note> notes) {
		super();
		this.line = line;
		// The list is stored as given, so later changes the caller makes to it are visible here.
		// Null is not rejected, and LineStatusView checks for null notes and reports.
		this.notes = notes;
	}
	
	/**
	 * @return The {@link Line}-object represented by this LineStatus-object.
	 */
	public Line getLine() {
		return line;
	}
	
	/**
	 * @return The set of {@link Note}-objects relevant to this LineStatus-object.
	 */
	public ArrayList<Note> getNotes() {
		return notes;
	}
	
	/**
	 * @return The set of {@link Report}-objects relevant to this LineStatus-object.
	 */
	public ArrayList<Report> getReports() {
		return reports;
	}

	/**
	 * @return Returns whether this LineStatus-object is currently
	 * marked as a favorite by the user.
	 */
	public boolean isFavorite() {
		return isFavorite;
	}

	/**
	 * Sets whether this LineStatus-object is currently
	 * marked as a favorite by the user.
	 * @param isFavorite Flag whether this LineStatus-object is marked
	 * as a favorite by the user.
	 */
	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	/**
	 * Sets the set of {@link Report}-objects relevant to this LineStatus-object.
	 * @param reports The set of {@link Report}-objects to be set.
	 */
	public void setReports(ArrayList<Report> reports) {
		// Null is accepted. The view then treats the line as having no reports.
		this.reports = reports;
	}
}
