package com.ixvatro.common.navigation;

/**
 * Interface for listeners which are notified when an event with the NavigationManager takes place
 * 
 *
 */
public interface NavigationUpdateListener {

	/**
	 * Called when the destination is reached
	 * 
	 * @param navigationManager
	 */
	public void onDestinationReached (NavigationManager navigationManager);
	
	/**
	 * Called when an error occured
	 * 
	 * @param navigationManager
	 */
	public void onError (NavigationManager navigationManager);
	
	/**
	 * Called when the new turn instruction is sent (either because the user has reached the current one or because of riding out of the
	 * current track corridor / road)
	 * 
	 * @param navigationManager
	 */
	public void onNewIntermediateTarget (NavigationManager navigationManager);
	
	/**
	 * Called, when a recalculation is required (currently user is out of track corridor)
	 * 
	 * @param navigationManager
	 */
	public void onRecalculationRequired (NavigationManager navigationManager);	
}
