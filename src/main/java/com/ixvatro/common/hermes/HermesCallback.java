/*
 * Declares what a host provides: results by message header, sleeping, a location update mode,
 * delayed runnables and an earlier-trip lookup.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.Trip;

public interface HermesCallback {
	public void onResult(HermesListener.MessageHeaders msg, Object... data);
	public void gotoSleep(long duration, boolean keepAppAlive);
	public void requestLocationUpdatesInterval(int mode);
	public void scheduleRunnable(long delay, Runnable runnable);
	public Trip findPossibleEarlierTrip();
}
