package com.ixvatro.efa.ticketing;

import android.content.SharedPreferences;

public abstract class TicketingSettings {

	protected SharedPreferences preferences;
	
	/**
	 * The subclass load and save methods work on this instance.
	 */
	public TicketingSettings(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * Load settings from shared preferences
	 */
	public abstract void load();
	
	/**
	 * Write the settings to shared preferences
	 */
	public abstract void save();
}
