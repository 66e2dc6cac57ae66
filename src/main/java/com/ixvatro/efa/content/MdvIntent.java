package com.ixvatro.efa.content;

/**
 * This class provides all intents which are used for communication between the top level
 * activities. 
 */
public abstract class MdvIntent {
	/**
	 * Action strings for intents between top-level activities; receivers must match these exact
	 * values.
	 */
	public static final String VIEW_DEPARTURES = "mdv.content.departures.VIEW";
	public static final String VIEW_HUD = "mdv.content.hud.VIEW";
	public static final String VIEW_MAP = "mdv.content.map.VIEW";
	public static final String VIEW_NETWORK_PLAN = "mdv.content.networkPlan.VIEW";
	public static final String VIEW_TRIPS = "mdv.content.trips.VIEW";
	public static final String NAVIGATE_ROUTE = "mdv.content.route.NAVIGATE";
}
