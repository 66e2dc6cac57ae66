package com.ixvatro.efa.ui;

import java.util.Collection;

/**
 * A POI category that can be shown or hidden on the map: its name, the drawing classes it stands
 * for and its index in the category list.
 */
public class POICategory {
	private final String name;
	private final Collection<String> drawingClasses;
	private final int index;
	/**
	 * New categories start visible.
	 */
	private boolean visible = true;

	public POICategory(String name, Collection<String> drawingClasses, int index) {
		this.name = name;
		// The collection is kept as passed, not copied, so later changes by the caller show here.
		this.drawingClasses = drawingClasses;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public Collection<String> getDrawingClasses() {
		return drawingClasses;
	}

	public int getIndex() {
		return index;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
