/*
 * Implements ShareableTripProvider with fixed answers: no label, ignored context and trips,
 * single-trip only, and a share() that always returns false without starting anything.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;

import com.ixvatro.efa.basic.Trip;

import java.util.List;

public class TripTwitterProvider implements ShareableTripProvider
{
	@Override
	public String getLabel()
	{
		return null;
	}

	@Override
	public void setContext(Context context)
	{
		
	}

	@Override
	public boolean share()
	{
		return false;
	}

	@Override
	public boolean areMultipleTripsSupported()
	{
		return false;
	}

	@Override
	public void setTrips(List<Trip> trips)
	{
		
	}

}
