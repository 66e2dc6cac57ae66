/*
 * Public-transport policy that, on each timer tick after the parent's handling, puts the device to
 * sleep until shortly before the current trip event's approaching alarm. If a vehicle verifier is
 * running, it is stopped first.
 */
package com.ixvatro.common.hermes.policies;

import com.ixvatro.common.hermes.Hermes;

public class PublicTransportPolicyEnergySaving extends PublicTransportPolicy {

	public PublicTransportPolicyEnergySaving(final Hermes hermes) {
		super(hermes, null);
	}

	@Override
	protected void enablingSleepingMode(final long deltaTetApproachingTime) {

		 // Example: a delta of 300000 ms minus 120000 alarm time and 60000 snapping time gives
		 // 120000 ms of sleep; any delta under 240000 ms keeps tracking awake.
		 final long deltaTetApproachingTimeReduced = (long)(((double)deltaTetApproachingTime) - APPROACHING_ALARM_TIME - SNAPPING_TIME_OF_TRIP_EVENT);
		if (deltaTetApproachingTime >= 4 * 60 * 1000 // less than 4 min > keep track.
				&& deltaTetApproachingTimeReduced >= 0) {
			if (vehicleVerifier != null) {
				vehicleVerifier.stop();
			}
			hermes.getCallback().gotoSleep(deltaTetApproachingTimeReduced, false);
		}
	}

	@Override
	public void matchTripEventToTime() {

		super.matchTripEventToTime();

		final long deltaTetApproachingTime = hermes.getTetApproachingTime();

		enablingSleepingMode(deltaTetApproachingTime);

	}

	
}
