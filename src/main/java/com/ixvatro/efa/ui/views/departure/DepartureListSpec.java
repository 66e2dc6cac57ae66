/*
 * Holds resource IDs that DepartureList reads to decode its icons and build and style its header.
 */
package com.ixvatro.efa.ui.views.departure;

public class DepartureListSpec {
	
	public int statusIconID;
	public int headerViewID;
	public int headerLabelID;
	public int headerButtonID;
	public int maximizedIconID;
	public int minimizedIconID;
	
	public int departureHeaderStyle;
	public int departureViewStyle;
}
