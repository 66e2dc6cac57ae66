/*
 * Adds a user label and a pinned flag to a connection. Every constructor and setLabel pass the
 * label through one null check, so getLabel never returns null.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.List;

/**
 * A connection with the user's label (empty when none was given) and its pinned state.
 */
public class FavoriteConnection extends Connection {
	private String label = "";
	private boolean pinned = false;

	public FavoriteConnection() {
		super();
	}

	public FavoriteConnection(Odv origin, Odv destination, List<ViaPoint> vias, String label) {
		super(origin, destination, vias);
		setLabel(label);
	}

	public FavoriteConnection(Connection connection, String label) {
		this(connection.getOrigin(), connection.getDestination(), connection.getVias(), label);
	}

	public String getLabel() {
		return label;
	}

	/**
	 * A null label is stored as the empty string. The serializer relies on this when it hands over
	 * a missing label attribute as null.
	 */
	public void setLabel(String label) {
		this.label = (label == null) ? "" : label;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
}
