/*
 * Holds user navigation settings (sound mode, spoken welcome message, allowed route deviation and
 * a map locale) and syncs the first three with the app preferences obtained from ProfileManager.
 * The constructor loads them at once; writeToUserPrefs saves each value with its own commit.
 * mapLocale is never persisted.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.efa.profile.ProfileManager;

public class HermesSettings {

	/**
	 * Values for soundSettings; speech (2) is the default when nothing is stored.
	 */
	public static int SOUND_SETTINGS_NO_SOUND = 0;

	public static int SOUND_SETTINGS_VIBRATE = 1;

	public static int SOUND_SETTINGS_SPEECH = 2;

	public float maxDeviationFromRoute = 100;

	public int soundSettings;

	public boolean speakWelcomeMessage;

	public HermesSettings() {
		initFromUserPrefs();
	}

	public boolean initFromUserPrefs() {
		soundSettings = ProfileManager.getInstance().getAppPreferences()
				.getInt(KEY_SOUND_SETTINGS, SOUND_SETTINGS_SPEECH);
		speakWelcomeMessage = ProfileManager.getInstance()
				.getAppPreferences()
				.getBoolean(KEY_SPEAK_WELCOME_MESSAGE,
						false);
		// Falls back to the field's current value, which is 100 during construction because field
		// initializers run before the constructor body.
		maxDeviationFromRoute = ProfileManager.getInstance().getAppPreferences()
				.getFloat(KEY_MAX_DEVIATION_FROM_ROUTE, maxDeviationFromRoute);
		// Returns true on every path.
		return true;
	}

	private final String KEY_SOUND_SETTINGS = "HermesSettings.KeySoundSettings";

	private final String KEY_SPEAK_WELCOME_MESSAGE = "HermesSettings.KeySpeakWelcomeMessage";

	private final String KEY_MAX_DEVIATION_FROM_ROUTE = "HermesSettings.MaxDeviationFromRoute";

	public String mapLocale = "de";

	@Override
	public String toString() {
		return "HermesSettings [soundSettings=" + soundSettings
				+ ", speakWelcomeMessage=" + speakWelcomeMessage
				+ ", mapLocale=" + mapLocale + "]";
	}

	public boolean writeToUserPrefs() {
		boolean success = true;
		// && short-circuits, so after a failed commit the later edits are skipped; e.g. if the
		// first commit fails, neither the boolean nor the float is written and false is returned.
		success = success
				&& ProfileManager
						.getInstance()
						.getAppPreferences()
						.edit()
						.putInt(KEY_SOUND_SETTINGS,
								soundSettings).commit();
		success = success
				&& ProfileManager
						.getInstance()
						.getAppPreferences()
						.edit()
						.putBoolean(KEY_SPEAK_WELCOME_MESSAGE,
								speakWelcomeMessage).commit();
		success = success
				&& ProfileManager
						.getInstance()
						.getAppPreferences()
						.edit()
						.putFloat(KEY_MAX_DEVIATION_FROM_ROUTE,
								maxDeviationFromRoute).commit();
		return success;
	}

}
