/*
 * Contract for a trip view: show or clear a trip, report clicks, follow pause and resume.
 */
package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.Trip;

public interface ITripStripeView 
{
	public void setTrip(Trip trip);
	public void clear();
	public void setTripStripeListener(TripStripeView.TripStripeViewClickListener tripStripeListener);
	public void onPause();
	public void onResume();
}
