/*
 * Holds a named group of organisations so it can be sorted together with single organisations.
 * compareTo orders by name, ignoring case, and addOrganisation keeps the list free of entries that
 * are equal by equals.
 */
package unnamed;

import java.io.Serializable;
import java.util.Vector;

/**
 * A group of organisations shown as one folder in the region list.
 */
public class OrganisationListEntry implements Serializable, Comparable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private int activeKvp = -1;
	private Vector organisations = new Vector();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActiveKvp(int activeKvp) {
		this.activeKvp = activeKvp;
	}

	public void addOrganisation(Organisation org) {
		if (!organisations.contains(org)) {
			organisations.add(org);
		}
	}

	public Vector getOrganisations() {
		return organisations;
	}

	/**
	 * By name, ignoring case, against organisations and other groups.
	 */
	@Override
	public int compareTo(Object o) {
		String other = (o instanceof OrganisationListEntry) ? ((OrganisationListEntry) o).getName() : ((Organisation) o).getName();
		int c = name.compareToIgnoreCase(other);
		// When the names match, a group sorts before an organisation. For example, group "Bus"
		// against organisation "bus" gives -1, while two groups with equal names give 0.
		if (c == 0 && o instanceof Organisation) {
			c = -1;
		}
		return c;
	}

	@Override
	public String toString() {
		return name;
	}
}
