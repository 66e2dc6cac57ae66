package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.TripEvent;

import java.io.Serializable;

/**
 * Serializable, so the trip event field it holds is serialized with it; the view field is transient,
 * as TripEventView, being a View, is not Serializable.
 */
public class TripEventViewCustomizer implements Serializable 
{
	protected TripEvent tripEvent;
	protected transient TripEventView tripEventView;
	
	/**
	 * Empty hook; subclasses restyle tripEventView from tripEvent here.
	 */
	public void refreshView() {};

	public TripEventView getTripEventView() {
		return tripEventView;
	}

	public void setTripEventView(TripEventView tripEventView) {
		this.tripEventView = tripEventView;
	}

	public TripEvent getTripEvent() {
		return tripEvent;
	}

	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
	}
	
}
