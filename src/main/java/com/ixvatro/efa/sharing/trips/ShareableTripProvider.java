/*
 * Extends the sharing provider contract with a flag for multi-trip support and a setter that
 * receives the trips to share.
 */
package com.ixvatro.efa.sharing.trips;

import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

public interface ShareableTripProvider extends ShareableContentProvider {
    public boolean areMultipleTripsSupported();
    public void setTrips(List<Trip> trips);
}
