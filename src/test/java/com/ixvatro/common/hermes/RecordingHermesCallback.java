/*
 * Stands in for the platform side of Hermes. onResult appends each header to messages in arrival
 * order and drops its data. Requests to sleep, to change the location interval or to schedule work
 * are ignored, and no earlier trip is ever offered.
 */
package com.ixvatro.common.hermes;

import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;

/** The callback the Hermes tests give Hermes: it records the messages and does nothing else. */
class RecordingHermesCallback implements HermesCallback {

    final List<HermesListener.MessageHeaders> messages = new ArrayList<HermesListener.MessageHeaders>();

    @Override
    public void onResult(HermesListener.MessageHeaders msg, Object... data) {
        messages.add(msg);
    }

    @Override
    public void gotoSleep(long duration, boolean keepAppAlive) {
    }

    @Override
    public void requestLocationUpdatesInterval(int mode) {
    }

    @Override
    public void scheduleRunnable(long delay, Runnable runnable) {
    }

    @Override
    public Trip findPossibleEarlierTrip() {
        return null;
    }
}
