/*
 * Default customizer that adds no event attributes and returns a new empty list of icon
 * properties.
 */
package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

public class TripCustomizer implements java.io.Serializable {
	public void addSpecialAttributes(TripEvent te) {
	}
	
	public ArrayList<String> getPropertiesToShowIconsFor() {
		return new ArrayList<String>();
	}
}
