/*
 * Hook that TripView attaches itself to and calls after each refresh. Its view reference is
 * transient.
 */
package com.ixvatro.efa.ui.views.trip;

import java.io.Serializable;

public class TripViewCustomizer implements Serializable {
	protected transient TripView tripView ;
	public void refreshView() {
	}
	public TripView getTripView() {
		return tripView;
	}

	public void setTripView(TripView tripView) {
		this.tripView = tripView;
	}

}
