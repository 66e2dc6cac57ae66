package com.ixvatro.efa.profile;

import com.google.gson.Gson;

/**
 * The user's account at the personalisation back-end, kept as JSON in the app preference
 * EFAProfileManager.PROFILE_EFA_USER.
 */
public class EFAUserProfile {
	public String username;
	public String password;
	/**
	 * deviceId and profileId stay -1 until a value is set or read from JSON.
	 */
	public int deviceId = -1;
	public String deviceToken;
	public int profileId = -1;
	public String base64Authentication;

	public static EFAUserProfile create() {
		return new EFAUserProfile();
	}

	/**
	 * @param json a profile written by serialize()
	 */
	public static EFAUserProfile create(String json) {
		EFAUserProfile profile = new Gson().fromJson(json, EFAUserProfile.class);
		// Gson returns null for null or empty JSON, so an empty profile is returned instead of
		// null.
		return profile != null ? profile : new EFAUserProfile();
	}

	public String serialize() {
		return new Gson().toJson(this);
	}
}
