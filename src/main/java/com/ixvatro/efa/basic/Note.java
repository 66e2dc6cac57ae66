/*
 * Holds one informational message with its header, text, priority, provider and validity times,
 * plus the lines, stops and links it concerns. Static helpers rank and filter lists of notes.
 * Every priority decision goes through getPriorityLevel, which maps veryLow to veryHigh onto 1 to
 * 5 and anything else onto -1. The concerned-line, stop and link lists are final and created with
 * the note, so callers add to or read those same list instances.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

public class Note implements Serializable {
	/**
	 * Lowest name on the priority scale, at level 1. It is public and not final, so any caller can
	 * replace it.
	 */
	public static String MINIMUM_ALERT_PRIORITY = "veryLow";
	private String appearance = null;
	private final ArrayList<Line> concernedLines = new ArrayList<Line>();
	private final ArrayList<Odv> concernedStops = new ArrayList<Odv>();
	private String header = "";
	private final ArrayList<Link> links = new ArrayList<Link>();
	private Odv location = null;
	private String mapSymbolType = null;
	private String priority = "normal";		// veryLow, low, normal, high, veryHigh. default: normal
	private String provider = null;
	private String referenceLink = "";
	private String subType = "";
	private String subject = "";
	private String text = "";
	private String type = "";
	/**
	 * Validity and creation times stay at -1 until a setter stores a value.
	 */
	private long validFrom = -1;
	private long validUntil = -1;
	private long creationTime = -1;

	/**
	 * Scans in order and replaces the current pick only when a later note ranks strictly higher,
	 * so ties keep the earliest note. For priorities normal, high, high, the note at index 1 wins.
	 * A null or empty list gives null. A null priority counts as normal, while an empty or unknown
	 * name ranks -1 here.
	 */
	public static Note getMostImportantNote(ArrayList<Note> notes){
		Note mostImportantNote = null;
		if (notes == null)
			return null;

		for (Note note: notes){
			if (mostImportantNote != null){
				int currentPriority = getPriorityLevel(mostImportantNote.getPriority() == null ? "normal" : mostImportantNote.getPriority());
				int otherPriority = getPriorityLevel(note.getPriority() == null ? "normal" : note.getPriority());
				if (currentPriority >= otherPriority) {
					continue;
				}
			}
			mostImportantNote = note;
		}
		return mostImportantNote;
	}

	/**
	 * Returns a new list of the notes that pass hasMinimumPriority, in their original order. A
	 * null input gives an empty list, not null.
	 */
	public static ArrayList<Note> getNotes(ArrayList<Note> notes, String minimumPriority){
		ArrayList<Note> result = new ArrayList<Note>();
		if (notes == null)
			return result;
		for (Note note: notes){
			if (hasMinimumPriority(note, minimumPriority))
				result.add(note);
		}
		return result;
	}

	/**
	 * Matching is case-sensitive; any other text, including an empty string, gives -1. The
	 * argument must not be null, since equals is called on it.
	 */
	public static int getPriorityLevel(String priority){
		// veryLow, low, normal, high, veryHigh

		int maxPriority = -1; // invalid priority
		if (priority.equals("veryLow"))
			maxPriority = 1;
		else if (priority.equals("low"))
			maxPriority = 2;
		else if (priority.equals("normal"))
			maxPriority = 3;
		else if (priority.equals("high"))
			maxPriority = 4;
		else if (priority.equals("veryHigh"))
			maxPriority = 5;
		return maxPriority;
	}

	/**
	 * A null or empty note priority counts as normal (3). An unknown minimum maps to -1, so every
	 * note passes. With minimum high (4), a normal note fails and a veryHigh note passes. Neither
	 * argument may be null.
	 */
	public static boolean hasMinimumPriority(Note note, String minimumPriority){
		int minimumPriorityLevel = getPriorityLevel(minimumPriority);
		String prio = "normal";
		if (note.getPriority() != null){
			if (note.getPriority().length() > 0)
				prio = note.getPriority();
		}
		int notePriorityLevel = getPriorityLevel(prio);
		return (notePriorityLevel >= minimumPriorityLevel);
	}

	/**
	 * Applies the same test as getNotes but stops at the first note that passes.
	 */
	public static boolean hasNotes(ArrayList<Note> notes, String minimumPriority) {
		boolean result = false;
		if (notes == null)
			return result;

		for (Note note: notes){
			if (hasMinimumPriority(note, minimumPriority)){
				result = true;
				break;
			}
		}
		return result;
	}

	public void addConcernedLine(Line line) {
		this.concernedLines.add(line);
	}

	public void addConcernedStop(Odv stop) {
		this.concernedStops.add(stop);
	}

	/**
	 * Appearance, priority and provider must match, where null matches only null. Header,
	 * reference link and text are compared by calling equals on this note's values, so those three
	 * must not be null here. Type, subject, times, lines, stops and links take no part.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Note){
			Note n= (Note)o;
			if ((getAppearance() == null && n.getAppearance() != null)||
					(getAppearance() != null && n.getAppearance() == null)){
				result = false;
			} else if (!(getAppearance() == null || n.getAppearance() == null))
				result  = getAppearance().equals(n.getAppearance());
			else
				result = true;

			if (result) {
				if ((getPriority() == null && n.getPriority() != null)||
						(getPriority() != null && n.getPriority() == null)){
					result = false;
				} else if (!(getPriority() == null || n.getPriority() == null))
					result  = getPriority().equals(n.getPriority());
				else
					result = true;
			}

			if (result) {
				if ((getProvider() == null && n.getProvider() != null)||
						(getProvider() != null && n.getProvider() == null)){
					result = false;
				} else if (!(getProvider() == null || n.getProvider() == null))
					result  = getProvider().equals(n.getProvider());
				else
					result = true;
			}

			if (result)
				result = getHeader().equals(n.getHeader()) &&
			getReferenceLink().equals(n.getReferenceLink()) &&
			getText().equals(n.getText());

		}
		return result;
	}

	public String getAppearance() {
		return appearance;
	}

	public ArrayList<Line> getConcernedLines() {
		return concernedLines;
	}

	public ArrayList<Odv> getConcernedStops() {
		return concernedStops;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getHeader() {
		return header;
	}

	public ArrayList<Link> getLinks() {
		return links;
	}

	public Odv getLocation() {
		return location;
	}

	public String getMapSymbolType() {
		return mapSymbolType;
	}

	public String getPriority() {
		return priority;
	}

	public String getProvider() {
		return provider;
	}

	public String getReferenceLink() {
		return referenceLink;
	}

	public String getSubject() {
		return subject;
	}

	public String getSubType() {
		return subType;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public long getValidUntil() {
		return validUntil;
	}

	/**
	 * True only when a concerned line matches both name and direction exactly. The loop stops at
	 * the first match.
	 */
	public boolean isLineConcerned(String lineName, String towards){
		boolean result = false;
		for (Line line: getConcernedLines()){
			if (line.getName().equals(lineName) &&
					line.getDirection().equals(towards)){
				result = true;
				break;
			}
		}
		return result;
	}

	public void setAppearance(String appearance) {
		this.appearance = appearance;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Clears the final list and copies in the given elements, so the list returned by getLinks
	 * stays the same object and shows the new content.
	 */
	public void setLinks(ArrayList<Link> links) {
		this.links.clear();
		this.links.addAll(links);
	}

	public void setLocation(Odv location) {
		this.location = location;
	}


	public void setMapSymbolType(String mapSymbolType) {
		this.mapSymbolType = mapSymbolType;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}


	public void setReferenceLink(String referenceLink) {
		this.referenceLink = referenceLink;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}


	public void setText(String text) {
		this.text = text;
	}

	public void setType(String type) {
		this.type = type;
	}


	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}

	/**
	 * A null provider prints as "null".
	 */
	@Override
	public String toString() {
		return getProvider() + " "+getReferenceLink();
	}

}
