package com.ixvatro.common.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Instead of letting every class using a timer to create some loop functionality
 * you can use this class to register for callback methods.
 * 
 * When there are 0 listeners <b>the loop is completely stopped.</b>
 * It will start up again if you add a listener.
 * 
 * Each listener gets the time difference between the last heartbeat
 * and the current one.
 */
public class MainLoop implements IMainLoop {
	
	/**
	 * The handler the loop is posted to.
	 */
	private final Handler loopHandler = new Handler();

	/**
	 * The loop that does the main work but also decides if the loop
	 * is active again or not. 
	 */
	private final Runnable loop = new Runnable() {
		
		@Override
		public void run() {
			// On the first run lastHeartbeat is still 0, so the first difference is the full epoch
			// time in milliseconds.
			long zeitdiff = System.currentTimeMillis() - lastHeartbeat;
						
			try {
				
				synchronized(listeners) {
					// onHeartbeat-Call on all listeners.
					for(HeartbeatListener l : listeners) {
						// Each listener is isolated, so one listener throwing does not skip the
						// others.
						try{
							l.onHeartbeat(zeitdiff);
						}
						catch(Exception ex) {
							MDVLogger.w("MainLoop","Problem in onHeartbeat for listener: " + l.toString());
							ex.printStackTrace();
						}
					}
				}
				
			}
			catch(Exception ex)
			{
				MDVLogger.w("MainLoop","Exception while accessing listener array.");
				ex.printStackTrace();
			}
			
			// Mark current time as last heartbeat.
			lastHeartbeat = System.currentTimeMillis();
			
			// (Re-) run the loop while it is active
			if(isRunning)
			{
				// The loop reschedules itself. stopLoop stops the next post and removes a
				// heartbeat already queued.
				loopHandler.postDelayed(loop, period);
			}
		}
	};
	
	/**
	 * Returns the singleton instance, creating it on first use.
	 * 
	 * @return The singleton instance.
	 */
	public static MainLoop getInstance()
	{
		// This lazy init is unsynchronized, so the first call must not race between threads.
		if(instance == null)
		{
			instance = new MainLoop(); 
		}
		
		return instance;
	}
	
	/**
	 * The singleton instance of this class.
	 */
	private static MainLoop instance = null;
	
	/**
	 * The list of listeners. This list is used to remove and
	 * add listeners and to run all listeners.
	 * 
	 * It has to be synchronized also for iteration with timer.
	 */
	private final List<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();
	
	/**
	 * Whether the loop is active.
	 */
	private boolean isRunning;
	
	/**
	 * The last time a heartbeat was executed.
	 */
	private long lastHeartbeat = 0;
	
	/**
	 * The period that is in use between the calls
	 * of all listeners' onHeartbeat(ZeitDiff).
	 */
	private long period = HEARTBEAT_PERIOD;
	
	/**
	 * Must be constructed using getInstance.
	 */
	private MainLoop() {
	}
	
	/**
	 * Adds a listener to the listener list and so making
	 * it being called if the next heartbeat is executed.
	 * 
	 * @param listener The listener to add (ignored if null)
	 */
	@Override
	public synchronized void addListener(HeartbeatListener listener)
	{
		synchronized(listeners)
		{
			// Duplicates and null are ignored. The loop starts only when moving from zero
			// listeners to one.
			if(listener != null && !listeners.contains(listener))
			{
				// If this is the first listener start up again.
				if(listeners.size() == 0)
				{
					this.revive();
				}
				
				MDVLogger.v("MainLoop","Adding listener: " + listener.toString());
				
				listeners.add(listener);
				
				String listenerList = "";
				for(HeartbeatListener tmpListener : listeners)
				{
					listenerList += tmpListener.toString() + ",";
				}
				MDVLogger.v("MainLoop","Now having " + listeners.size() + " listener(s): " + listenerList);			
			}
		}
	}
	
	/**
	 * Returns the period that is in use between the calls
	 * of all listeners' onHeartbeat(ZeitDiff).
	 * 
	 * @return The period in milliseconds.
	 */
	public long getPeriod() {
		return period;
	}
	
	/**
	 * Checks if a given listener is in the listener list.
	 * 
	 * @param listener The listener to search for (null will return false)
	 * @return true if listener is in list.
	 */
	public boolean hasListener(HeartbeatListener listener)
	{
		// Reads the list without locking it.
		return listeners.contains(listener);
	}
	
	/**
	 * Removes the listener from the listener list preventing
	 * it from being executed from now on.
	 * 
	 * @param listener The listener to remove (ignored if null)
	 */
	@Override
	public synchronized void removeListener(HeartbeatListener listener)
	{
		if(listener != null)
		{
			synchronized(listeners)
			{
				MDVLogger.v("MainLoop","Removing listener: " + listener.toString());
				
				listeners.remove(listener);
				
				String listenerList = "";
				for(HeartbeatListener tmpListener : listeners)
				{
					listenerList += tmpListener.toString() + ",";
				}
				MDVLogger.v("MainLoop","Now having " + listeners.size() + " listener(s): " + listenerList);
				
				
				// If there are no listeners stop the loop.
				if(listeners.size() == 0)
				{
					stopLoop();
				}
			}
		}	
	}
	
	/**
	 * Starts up the main loop again so as to continue
	 * loop processing.
	 */
	public void revive()
	{
		// The guard keeps a second chain of posts from starting. stopLoop removes a queued
		// run, so revive soon after stopLoop starts a single chain.
		if(!isRunning)
		{
			isRunning = true;
			this.loopHandler.postDelayed(this.loop, this.period);
		}
	}
	
	/**
	 * Sets the time between two heartbeat executions (and respectively calls
	 * of the listener's methods) in milliseconds.
	 * 
	 * @param period in milliseconds.
	 */
	@Override
	public void setPeriod(long period) {
		this.period = period;
	}
	
	/**
	 * Stops the loop.
	 */
	public void stopLoop()
	{
		this.isRunning = false;
		this.loopHandler.removeCallbacks(this.loop);
	}
	
	/**
	 * The interface that is implemented by listeners
	 * that want to be registered at this class.
	 */
	public interface HeartbeatListener
	{
		/**
		 * Called for each heartbeat including the time difference to
		 * the last heartbeat.
		 * 
		 * @param zeitdiff The time between the last heartbeat and this one in milliseconds.
		 */
		void onHeartbeat(long zeitdiff);
	}
}
