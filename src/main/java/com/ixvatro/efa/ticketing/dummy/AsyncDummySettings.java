/*
 * Settings for the dummy backend whose load and save are empty, so nothing is read or written
 * here.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

public class AsyncDummySettings extends TicketingSettings {

	public AsyncDummySettings(SharedPreferences preferences) {
		super(preferences);

	}

	@Override
	public void load() {
		
		
	}

	@Override
	public void save() {
		
		
	}

}
