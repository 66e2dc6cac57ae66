package com.ixvatro.common.hermes;

import android.os.SystemClock;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.json.FindJourneysRequestJSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The {@link #getCurrentOdvs()} and the {@link #addNewCurrentOdv(Odv)} should be synchronized.
 * For details on the synchronization policy see also {@link VehicleVerifier#currentOdvs}.
 * precondition new current odvs GPS Time should be later than current Odvs
 */
public class VehicleVerifier implements IHttpListener {
	/**
	 * Default interval for the request timer, used when no interval is passed.
	 */
	static final long MIN_TIME_BETWEEN_REQUESTS = 20000;
	private static final long MAX_LIFETIME = 5*60*1000;
	public static final long TIME_SPAN_TRACK_DURATION = 2 * 60 * 1000;
		
	public static final int MIN_HIT_MATCH_QUALITY = 700;
	public static final int NUMBER_OF_STORED_ODVS = 30;
	static final String CLAZZ = "VehicleVerifier";
	
	private FindJourneysRequestJSON findJourneysRequest;	
	private final long updateInterval;
	private VehicleVerifierListener listener;
	private long lifetime;
	
	/**
	 * Static, so every instance shares the 10 second throttle, which applies across instances.
	 */
	private static long lastRun = -1;
	
	/**
	 * The most recently added odvs, at most {@link #NUMBER_OF_STORED_ODVS}.
	 * Access it within blocks synchronized on the list.
	 */
	volatile List<Odv> currentOdvs = Collections.synchronizedList(new ArrayList<Odv>());
	private volatile Map<String,VehicleInfo> feasibleLines = new HashMap<String, VehicleInfo>();
	Timer requestTimer = null;
		
	
	/**
	 * This constructor leaves the request unset, so the timer sends nothing until setRequest is
	 * called, and it records the start time.
	 */
	public VehicleVerifier(long updateInterval) {
		this.updateInterval = updateInterval;
		this.lifetime = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Delegates to the no-argument constructor, which creates the request and records the start
	 * time.
	 */
	public VehicleVerifier(VehicleVerifierListener listener){
		this();
		this.listener = listener;			
	}
	
	public VehicleVerifier() {
		this.updateInterval = MIN_TIME_BETWEEN_REQUESTS;		
		findJourneysRequest = new FindJourneysRequestJSON(this);
		this.lifetime = SystemClock.elapsedRealtime();
	}

	/**
	 * Adds an odv, dropping the oldest one when more than {@link #NUMBER_OF_STORED_ODVS} are stored.
	 * @param odv the odv to add
	 */
	public void addNewCurrentOdv(Odv odv) {

			// synchronizing on current Odvs << small criticial section!
			// the actual structure should be thread safe as well - to avoid errors when printing in console
		if(odv.getCoordX() == -1 || odv.getCoordY() == -1)throw new IllegalArgumentException("Given odv has invalid coords: " + odv.toString());
		// Real time is later compared with System.currentTimeMillis, so it is expected as
		// wall-clock milliseconds.
		if(odv.getRealTime() <= 0)throw new IllegalArgumentException("Given odv has set invalid time: " + odv.getRealTime());
		
		synchronized (this.currentOdvs) {
			Log.d(CLAZZ, "Adding new odv: " + odv);
			this.currentOdvs.add(odv);
			if(currentOdvs.size() > NUMBER_OF_STORED_ODVS) this.currentOdvs.remove(0);
		}		
	}

	public List<Odv> getCurrentOdvs() {
		synchronized (this.currentOdvs) {
			// Returns the live list, not a copy; callers must synchronize on it while iterating.
			return this.currentOdvs;	
		}
		
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		Log.w(CLAZZ, "on aborted");
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
		
	}




	@Override
	public void onResponseReceived(HttpRequest request) {
		feasibleLines = ((FindJourneysRequestJSON)request).getLines();
		// The listener is set only by the listener constructor; otherwise it is not notified.
		if(this.listener != null) this.listener.onVehicleFound(feasibleLines);
	}

	public void setRequest(FindJourneysRequestJSON request) {
		this.findJourneysRequest = request;
		
	}
	public void start() {
		if(this.requestTimer == null) {
			Log.d(CLAZZ, "Starting timer");
			this.requestTimer = new Timer();
			requestTimer.scheduleAtFixedRate(new VehicleVerifierTimerTask(), 0, this.updateInterval);
		}
	}
	
	public void stop() {
		if(this.requestTimer != null) {
			Log.d(CLAZZ, "Stopping timer");
			this.requestTimer.cancel();
			this.requestTimer = null;
			if(findJourneysRequest != null) findJourneysRequest.abort();
		}		
	}
	
	class VehicleVerifierTimerTask extends TimerTask {
		@Override
		public void run() {
			synchronized (currentOdvs) {
			
				// The timer stops itself five minutes after construction, counted by
				// elapsedRealtime.
				if(SystemClock.elapsedRealtime() - lifetime > MAX_LIFETIME) {
					Log.d(CLAZZ, "Timer expired. Stopping it.");
					stop();
					return;
				}
				
				if(SystemClock.elapsedRealtime() - lastRun < (int)(10000*1.) ) return;
				
				
				lastRun = SystemClock.elapsedRealtime();
				
				int indexStart=0;
				
				// Finds the first odv from the last two minutes. If none qualify, the index stays
				// 0 and the whole list is sent.
				for(int i = 0; i < currentOdvs.size(); i++) {
					Odv cur = currentOdvs.get(i);
					
					
					long diff = Math.abs(System.currentTimeMillis() - cur.getRealTime());
					Log.d(CLAZZ, "i: " + i + " diff: " + diff);
					
					if(diff <= TIME_SPAN_TRACK_DURATION) {
						indexStart = i;
						break;
					}	
				}
				
			
				// The sublist is a view of the live list and is built while the list lock is held.
				if(findJourneysRequest != null) findJourneysRequest.request(currentOdvs.subList(indexStart,currentOdvs.size()));	
				Log.d(CLAZZ, "sublist for request: [" + indexStart +"," + currentOdvs.size() + "]");
			}
		}
		
	}

	public interface VehicleVerifierListener {
		public void onVehicleFound(Map<String,VehicleInfo> lines);
	}	

}
