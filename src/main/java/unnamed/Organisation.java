package unnamed;

import java.io.Serializable;
import java.util.Vector;

/**
 * A tariff organisation (region) as listed by the server or stored in the table tarife. It is
 * downloaded when its tariff data is stored locally. Organisations sort by name, together with
 * the OrganisationListEntry groups in the region list.
 */
public class Organisation implements Serializable, Comparable {

	private static final long serialVersionUID = 1L;

	private int idKvp;
	private String name = "";
	private String version = "";
	private String regUrl = "";
	private String lists = "";
	private boolean downloaded = false;
	private int activeKvp = -1;

	/**
	 * From a listOrganisation answer: lists is the listsToShowIn attribute, a comma separated list
	 * of group names ("" for none).
	 */
	public Organisation(String name, String regUrl, int idKvp, String version, String lists) {
		// Null strings become "", so the string getters never return null.
		this.name = name == null ? "" : name;
		this.regUrl = regUrl == null ? "" : regUrl;
		this.idKvp = idKvp;
		this.version = version == null ? "" : version;
		this.lists = lists == null ? "" : lists;
	}

	/**
	 * From a stored row; it counts as downloaded when its tariff data is not empty.
	 */
	public Organisation(KvpRecord record) {
		this(record.getName(), record.getRegUrl(), record.getIdKvp(), record.getVersion(), record.getLists());
		// Only non-empty stored tariff data counts. The version is not compared.
		downloaded = record.getXmlData() != null && record.getXmlData().length() > 0;
	}

	public int getIdKvp() {
		return idKvp;
	}

	/**
	 * Same value as getIdKvp.
	 */
	public int getKvpId() {
		return idKvp;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getRegUrl() {
		return regUrl;
	}

	/**
	 * Returns regUrl, the same as getRegUrl.
	 */
	public String getConfigUrl() {
		return regUrl;
	}

	public String getLists() {
		return lists;
	}

	/**
	 * The group names this organisation is listed under; empty when it stands on its own.
	 */
	public String getGroupKey() {
		// The whole lists text, trimmed. An organisation in groups "a" and "b" gets the single key
		// "a,b".
		return lists.trim();
	}

	public Vector getListIds() {
		Vector ids = new Vector();
		// Empty parts from ",," or a trailing comma are dropped. An empty lists text gives an
		// empty vector.
		String[] parts = lists.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0) {
				ids.add(parts[i].trim());
			}
		}
		return ids;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public boolean isAvailable() {
		return downloaded;
	}

	/**
	 * Chosen by the user at some time, i.e. its tariff was downloaded; such tariffs are dropped
	 * and loaded again when the tariff structure changes.
	 */
	public boolean isSelected() {
		return downloaded;
	}

	public void setActiveKvp(int activeKvp) {
		this.activeKvp = activeKvp;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use idKvp only. Two listings of the same id with different names or
		// versions are equal.
		return o instanceof Organisation && ((Organisation) o).idKvp == idKvp;
	}

	@Override
	public int hashCode() {
		return idKvp;
	}

	/**
	 * By name, ignoring case; organisations with equal names by id.
	 */
	@Override
	public int compareTo(Object o) {
		// o must be an Organisation or an OrganisationListEntry. Anything else throws
		// ClassCastException.
		String other = (o instanceof Organisation) ? ((Organisation) o).getName() : ((OrganisationListEntry) o).getName();
		int c = name.compareToIgnoreCase(other);
		if (c == 0 && o instanceof Organisation) {
			c = idKvp - ((Organisation) o).idKvp;
		} else if (c == 0) {
			// Against a group of the same name the organisation sorts after it. This matches the
			// -1 in OrganisationListEntry.compareTo.
			c = 1;
		}
		return c;
	}

	@Override
	public String toString() {
		return name;
	}
}
