/*
 * Runnable posted on the map fragment's handler. It starts a station reload when a location is
 * known and then re-posts itself after 60 seconds, repeating until onPause removes it.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

/**
 * Periodically reloads the stations around the last known location.
 */
class PeriodicRefreshTask implements Runnable {

	final NextBikeMapFragment owner;

	PeriodicRefreshTask(final NextBikeMapFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Log.d(NextBikeMapFragment.TAG, "run");
		if (owner.lastLocation != null) {
			new LoadStationsTask(owner, owner.lastLocation).execute();
		}
		// Creates the handler if needed so that re-posting works even if run is reached before any
		// lifecycle method set it.
		if (owner.handler == null) {
			owner.handler = new Handler();
		}
		owner.handler.postDelayed(this, 60000);
	}
}
