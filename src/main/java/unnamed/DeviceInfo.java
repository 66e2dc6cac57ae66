package unnamed;

/**
 * Result of the header enrichment lookup: the device's phone number, its country and the
 * operator code.
 */
public class DeviceInfo {

	private final String msisdn;
	private final String country;
	private final String operator;

	/**
	 * Values are stored as given. A null stays null.
	 */
	public DeviceInfo(String msisdn, String country, String operator) {
		this.msisdn = msisdn;
		this.country = country;
		this.operator = operator;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getCountry() {
		return country;
	}

	public String getOperator() {
		return operator;
	}
}
