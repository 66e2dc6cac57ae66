package com.ixvatro.efa.profile;

/**
 * A service (line) monitored for push notifications at the personalisation back-end; stored as
 * JSON with Gson.
 */
public class EFAProfileServiceObject {
	public int efaId;
	public int profileId;
	public int usage;
	public String serviceId;

	/**
	 * Every field starts at 0 or null until the caller sets it.
	 */
	public static EFAProfileServiceObject create() {
		return new EFAProfileServiceObject();
	}
}
