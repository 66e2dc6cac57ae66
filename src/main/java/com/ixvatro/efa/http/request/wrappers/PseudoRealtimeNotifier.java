/*
 * Repeats a trip request for a fixed origin, destination and time on a single background
 * scheduler, and checks whether a known trip still appears in the results. Each RealtimeCheckTask
 * run resets the two result flags and calls TripHelper.requestTrips. TripHelper then calls
 * onNewTrip for each trip and onTripRequestFinished at the end. A trip matching currentTrip's
 * timing triggers onRealtimeChanged if its realtime data differs. A round that returned trips but
 * no match triggers onTripNotFeasibleAnymore. After stopChecking the scheduler is shut down, so a
 * later startChecking throws RejectedExecutionException.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.content.Context;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PseudoRealtimeNotifier implements TripHelper.TripListenerListener {
	
	private final ScheduledExecutorService scheduler;
	
	/**
	 * Period in seconds between repeated checks: 180 s, every three minutes.
	 */
	private static final int UPDATE_INTERVAL = 180;
	
	private final static String CLAZZ = "PseudoRealtimeNotifier"; 
	
	public interface IRealtimeNotifierListener
	{
		public void onRealtimeChanged( Trip newTrip, Trip currentTrip );
		public void onTripNotFeasibleAnymore(Trip currentTrip);
	}
	
	Odv origin, destination;
	long requestTime;
	boolean isArrival;
	Trip currentTrip;
	
	boolean isStopped;
	
	IRealtimeNotifierListener listener;
	TripHelper tripHelper;
	
	/**
	 * These flags are reset at the start of each check round and set by the callbacks for that
	 * round.
	 */
	boolean currentTripInResult;
	boolean atLeastOneTrip;
	
	public PseudoRealtimeNotifier(Context context, Odv origin, Odv destination, long requestTime, boolean isArrival, Trip currentTrip,
			IRealtimeNotifierListener listener) {
		this.origin = origin;
		this.destination = destination;
		this.requestTime = requestTime;
		this.isArrival = isArrival;
		this.currentTrip = currentTrip;
		this.listener = listener;
		
		scheduler = Executors.newSingleThreadScheduledExecutor();
		tripHelper = new TripHelper(context, this);
	}

	@Override
	public void onNewTrip( Trip trip) {
		atLeastOneTrip = true;
		Log.d(CLAZZ, "new trip: " + trip.toFormattedString() + " current: " + currentTrip.toFormattedString() );
		if (!currentTripInResult && !isStopped ){
			try
			{
				// The first matching trip ends matching for this round; the flag makes later trips
				// skip the comparison.
				if (trip.timeInvariant(currentTrip)){
					currentTripInResult = true;
					if ( trip.hasRealtimeChanged(currentTrip))
						listener.onRealtimeChanged(trip, currentTrip);
				}
			}
			catch ( Exception e )
			{
				android.util.Log.e(CLAZZ, e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	public void onTripError( int trId) {
		
	}

	@Override
	public void onTripRequestFinished( int errorCode ){
		// Only a round that succeeded (errorCode <= 0) and returned at least one trip counts; an
		// empty result never reports the trip as lost.
		if (!isStopped && atLeastOneTrip && errorCode <= 0 && !currentTripInResult){
			
			listener.onTripNotFeasibleAnymore(currentTrip);
		}
	}

	/**
	 * The delay is in seconds; with repeats the task then reruns every UPDATE_INTERVAL seconds.
	 */
	public void startChecking( long delay, boolean repeats )
	{
		Runnable rtCheck = new RealtimeCheckTask();
		
		if (repeats)
			scheduler.scheduleAtFixedRate(rtCheck, delay, UPDATE_INTERVAL, TimeUnit.SECONDS);
		else
			scheduler.schedule(rtCheck, delay, TimeUnit.SECONDS);
	}
	
	private final class RealtimeCheckTask implements Runnable {
		@Override
		public void run() {
			if ( !isStopped ) {
				currentTripInResult = false;
				atLeastOneTrip = false; 
				if ( AppConfig.getInstance().HERMES_Support_Enabled ) 
					Log.d(CLAZZ, "realtime update check");
				// Copies are passed so the request works on its own origin and destination
				// objects, not the stored ones.
				tripHelper.requestTrips(origin.copy(), destination.copy(), requestTime, isArrival);
			}
		}
	}
	
	public void stopChecking() 
	{
		// The flag is set first so callbacks still arriving after shutdown are ignored.
		isStopped = true;
		scheduler.shutdownNow();
	}

}
