package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A journey of the profile: origin, destination and the via points between them.
 */
public class Connection {
	private Odv origin;
	private Odv destination;
	private final List<ViaPoint> vias = new ArrayList<ViaPoint>();

	public Connection() {
	}

	public Connection(Odv origin, Odv destination) {
		this.origin = origin;
		this.destination = destination;
	}

	public Connection(Odv origin, Odv destination, List<ViaPoint> vias) {
		this(origin, destination);
		// The vias are copied, so later changes to the passed list do not affect this connection;
		// null means no vias.
		if (vias != null) {
			this.vias.addAll(vias);
		}
	}

	public Odv getOrigin() {
		return origin;
	}

	public Odv getDestination() {
		return destination;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	/**
	 * @return the live list of via points
	 */
	public List<ViaPoint> getVias() {
		// Changes alter this connection and its equalsForEFA results.
		return vias;
	}

	/**
	 * Two connections are the same journey when origin, destination and all vias (in order) are the
	 * same places for the EFA.
	 */
	public boolean equalsForEFA(Connection other) {
		// Vias are compared by position, so the same places in another order are a different
		// journey.
		if (other == null || !sameOdv(origin, other.origin) || !sameOdv(destination, other.destination)
				|| vias.size() != other.vias.size())
			return false;
		for (int i = 0; i < vias.size(); i++) {
			if (!sameOdv(vias.get(i).getPoint(), other.vias.get(i).getPoint()))
				return false;
		}
		return true;
	}

	private static boolean sameOdv(Odv a, Odv b) {
		// Two nulls match; null never matches a non-null place.
		if (a == null || b == null)
			return a == b;
		return a.equalsForEFA(b);
	}
}
