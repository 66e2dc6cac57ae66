package com.ixvatro.common.util;

/**
 * Runs a repeating heartbeat that notifies registered listeners.
 */
public interface IMainLoop {
	
	/**
	 * This parameter defines the interval (in milliseconds) between two heart
	 * beats, or in other words after each time this interval expires every registered
	 * {@link MainLoop.HeartbeatListener} will be notified.
	 */
	public static final int HEARTBEAT_PERIOD = 3000;
	
	public void addListener(MainLoop.HeartbeatListener l);

	/**
	 * This method can be used for adjusting the period in battery critical situations.
	 */
	public void setPeriod(long period);
	
	public void removeListener(MainLoop.HeartbeatListener l);
	
	
}
