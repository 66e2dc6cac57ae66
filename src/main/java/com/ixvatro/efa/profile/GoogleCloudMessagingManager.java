package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push registration id that was sent to the push back-ends. The push service itself
 * (Google Play services) is not part of this build, so no registration is started here.
 */
public class GoogleCloudMessagingManager {
	public static final String PREFERENCES_NAME = "GCMPreferences";
	public static final String PROPERTY_REG_ID = "registration_id";

	private static GoogleCloudMessagingManager instance = null;

	private Context context;

	private GoogleCloudMessagingManager(Context context) {
		this.context = context;
	}

	/**
	 * The first call fixes the instance. A later context is taken only when the first call gave
	 * none, as getInstance() does.
	 */
	public static synchronized GoogleCloudMessagingManager getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessagingManager(context);
		} else if (instance.context == null) {
			instance.context = context;
		}
		return instance;
	}

	public static synchronized GoogleCloudMessagingManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Stores the registration id once the back-end has accepted it.
	 */
	public void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the id is stored when this returns. It uses the context
		// passed here, not the kept one.
		prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
	}
}
