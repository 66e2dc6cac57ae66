/*
 * Dialog button handler that opens the system location source settings through the owning
 * fragment's startActivity, so the user can turn on positioning.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

class GpsSettingsClickListener implements DialogInterface.OnClickListener {
	final TopsellerListFragment owner;

	GpsSettingsClickListener(TopsellerListFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		owner.startActivity(callGPSSettingIntent);
	}
}
