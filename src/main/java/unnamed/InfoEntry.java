package unnamed;

/**
 * The optional extra entry of the information menu from the tariff configuration
 * (addConfig/infoEintrag): whether to insert it, its name and its link.
 */
public class InfoEntry {

	private final boolean insert;
	private final String name;
	private final String link;

	/**
	 * Values are kept as given. A null name or link gets no default.
	 */
	public InfoEntry(boolean insert, String name, String link) {
		this.insert = insert;
		this.name = name;
		this.link = link;
	}
}
