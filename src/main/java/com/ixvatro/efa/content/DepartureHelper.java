package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements an abstracted and simplified way to request departures
 * from a EFA server instance. It encapsulates a {@link DepartureRequest} and
 * the necessary functions for requesting and parsing a departure line.
 */
public class DepartureHelper implements IHttpListener, LiveUpdateListener {
	/**
	 * Replaced by every request method; callbacks compare against it by identity so responses from
	 * an aborted earlier request are ignored.
	 */
	private DepartureRequest departureRequest 		= null;
	/**
	 * Cleared at the start of each request and filled by live updates, so it holds only the
	 * current request's departures. Callers get this same list, not a copy.
	 */
	private final ArrayList<Departure> departures 	= new ArrayList<Departure>();
	private boolean isRequestRunning 				= false;
	private Odv lastOrigin;
	private long lastTimestamp;
	private boolean lastIsArrival					= false;
	/**
	 * Starts at construction time so a fresh helper never reports a zero timestamp.
	 */
	private long lastServerContact					= System.currentTimeMillis();
	private DepartureListenerListener listener 		= null;
	/**
	 * Drives the fallback chain in onResponseReceived: null means no fallback, then
	 * "WalkDuration", "MOTs", "MobilityRestrictions" in that order.
	 */
	private String settingsAlternativesMode 		= null;
	/**
	 * One timer per request; cancelled on the first live departure or on the final response, and
	 * replaced when a new request starts.
	 */
	private Timer timeoutTimer; 
	
	/**
	 * Interface which has to be implemented inside the using Activity to receive live
	 * a timetable data update
	 */
	public interface DepartureListenerListener {
		public void onNewDeparture(Departure d);
		public void onDepartureError(int errorCode);
		public void onDepartureRequestFinished(int routeCount);
	}
	
	/**
	 * Instantiates a new <code>DepartureHelper</code> and initializes the necessary values.
	 * 
	 * @param context The parent activity
	 * @param listener A listener of type {@link DepartureListenerListener} 
	 */
	public DepartureHelper(Context context, DepartureListenerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns  if additional mobility options are set for the active profile.
	 * 
	 * @return true if the wheelchair option (or any other mobility options) is used
	 */
	public boolean areMobilityOptionsEnabled() {
		if (departureRequest != null) {
			HashMap<String,String> params = departureRequest.getAdditionalParameters();
			Iterator<String> i = params.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				String val = params.get(key);
				
				// Only an exact "true" value counts; any other value for these keys is treated as
				// not set.
				if ((key.equals("noSolidStairs") || 
					  key.equals("noEscalators") || 
					  key.equals("noElevators") ||
					  key.equals("wheelchair")) && val.equals("true")) 
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true if there are MOTs which are excluded by the active profile settings.
	 * This doesn't mean that any of the provided departures will really use such MOTs.
	 * 
	 * @return true if any MOT are excluded
	 */
	public boolean areMOTsExcluded() {
		if (departureRequest != null) {
			HashMap<String,String> params = departureRequest.getAdditionalParameters();
			Iterator<String> i = params.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				
				// Any key with this prefix counts, regardless of its value.
				if (key.startsWith("exclMOT_")) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a list of {@link Departure} objects currently found on the server.
	 * This list might not be empty even if an error occured.
	 * 
	 * @see #getLastServerContact()
	 * 
	 * @return A list of Departure objects (might be empty)
	 */
	public ArrayList<Departure> getDepartures() {
		return this.departures;
	}
	
	/**
	 * This returns the timestamp of the last server response
	 * 
	 * @return The timestamp in milliseconds
	 */
	public synchronized long getLastServerContact() {
		return this.lastServerContact;
	}
	
	/**
	 * Returns the current settings modification mode for robust requests.
	 * If this mode is set to anything else than null, an extended request
	 * was sent to get (more) departures.
	 * 
	 * @return The field "settingsAlternativesMode" which might be null
	 */
	public String getSettingsAlternativesMode() {
		return this.settingsAlternativesMode;
	}
	
	/**
	 * Just checks if the departure request recently started or is still
	 * running (response wasn't received yet).
	 * 
	 * @return true if the request is currently running
	 */
	public boolean isRequestRunning() {
		return isRequestRunning;
	}
	
	/**
	 * Checks if the "trITMOTvalue100" parameter is set to a value below 60.
	 * 
	 * @return true if a value below 60 was set, false if it's not set or not a number
	 */
	public boolean isShortWalkDurationSet() {
		if (departureRequest != null) {
			HashMap<String,String> params = departureRequest.getAdditionalParameters();
			
			try {
				// A missing key gives parseInt a null argument, which throws and so reports false,
				// as does a non-numeric value.
				int dval = Integer.parseInt(params.get("trITMOTvalue100"));
				if (dval < 60) return true;
			} catch (Exception ex) {};
		} 
		
		return false;
	}
	
	
	/* Listener methods */
	
	@Override
	public void onAborted(HttpRequest httpRequest) {
		// Ignore aborts of requests that have already been replaced by a newer one.
		if (httpRequest == departureRequest) {
			// Without a listener the running flag is left unchanged here.
			if (listener != null) {
				this.setLastServerContact(System.currentTimeMillis());
				isRequestRunning = false;
				listener.onDepartureError(httpRequest.getReturnCode());
			}
		}
	}
	
	@Override
	public void onContentUpdate(HttpRequest httpRequest) {
	}
	
	@Override
	public void onContentUpdate(Object caller, Object obj) {
		// Each live departure counts as server contact and cancels the timeout, so a slow response
		// that is still streaming results is not aborted.
		if (obj instanceof Departure && caller == departureRequest) {
			this.setLastServerContact(System.currentTimeMillis());
			
			if (timeoutTimer != null) timeoutTimer.cancel();
			
			// Without a listener departures are not collected either, so getDepartures stays
			// empty.
			if (listener != null) {
				Departure d = (Departure)obj;
				departures.add(d);				
				listener.onNewDeparture(d);
			}
		} 
	}

	/**
	 * The response handler reports live departures without a caller, so each request gets its own
	 * forwarder that names the request as caller.
	 */
	private LiveUpdateListener liveListenerFor(final DepartureRequest request) {
		return new LiveUpdateListener() {
			@Override
			public void onContentUpdate(Object caller, Object obj) {
				DepartureHelper.this.onContentUpdate(request, obj);
			}
		};
	}

	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		if (httpRequest == departureRequest) {
			if (listener != null) {
				this.setLastServerContact(System.currentTimeMillis());
				isRequestRunning = false;
				
				if (timeoutTimer != null) timeoutTimer.cancel();
				
				// Try another option (by modifying the profile parameters) if no departure was found
				if (settingsAlternativesMode != null && departures.size() == 0) {
					if (settingsAlternativesMode.equals("WalkDuration")) {
						if (areMOTsExcluded()) {
							settingsAlternativesMode = "MOTs";
							requestDeparturesWithAllMOTs();
							return;
						} else if (areMobilityOptionsEnabled()) {
							settingsAlternativesMode = "MobilityRestrictions";
							requestDeparturesWithoutMobilityOptions();
							return;
						}
					} else if (settingsAlternativesMode.equals("MOTs")) {
						if (areMobilityOptionsEnabled()) {
							settingsAlternativesMode = "MobilityRestrictions";
							requestDeparturesWithoutMobilityOptions();
							return;
						}
					}
				}

				// Sort by realtime departure time once all departures have arrived. The long
				// difference is cast to int, e.g. 5000 - 2000 gives 3000.
				Collections.sort(departures, new Comparator<Departure>() {
					@Override
					public int compare(Departure d1, Departure d2)
					{
						return (int) (d1.getRealtimeDepartureTime() - d2.getRealtimeDepartureTime());
					}
				});
				
				// Reports 0 rather than the number of departures found; callers should read
				// getDepartures() for the count.
				listener.onDepartureRequestFinished(0);
			}
		}
	}
	
	
	/* DepartureHelper methods */
	
	/**
	 * Requests possible departures for the given origin and timestamp.
	 * 
	 * @param origin The origin as an {@link Odv} object
	 * @param time The timestamp in milliseconds
	 * @param isArrival Sets if the timestamp is a arrivalDateTime (or departureTime)
	 */
	public void requestDepartures(Odv origin, long time, boolean isArrival) {
		settingsAlternativesMode = null;
		if (departureRequest != null) {
			// Abort the previous request first so its late callbacks cannot add to the freshly
			// cleared list.
			departureRequest.abort();
		}
		
		this.setLastServerContact(System.currentTimeMillis());
		departures.clear();
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		this.lastOrigin = origin;
		this.lastTimestamp = time;
		this.lastIsArrival = isArrival;
		
		// -1 stands for "now". Only the stored timestamp is replaced, so later fallback requests
		// use the real time while this request still receives -1.
		if (lastTimestamp == -1) lastTimestamp = System.currentTimeMillis();
		
		departureRequest = new DepartureRequest(origin, this);	
		departureRequest.setLiveListener(liveListenerFor(departureRequest));
		departureRequest.setUseRealtime(efa.UseRealtime);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(time, isArrival);		
		// Profile parameters are added to the request's own map, which the fallback methods later
		// copy and filter.
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
	
		isRequestRunning = true;
		departureRequest.start();
		// The timer is started after start() so a timeout always refers to the request just
		// launched.
		this.startTimeoutTimer();
	}
	
	/**
	 * Requests possible departures at a given bus or tram stop. The stop point is only
	 * specified if the origin has an area, a divaPlatform and a "STOPPOINT_GLOBAL_ID" attribute.
	 * 
	 * @param origin The origin as an {@link Odv} object
	 * @param time The timestamp in milliseconds
	 * @param isArrival Sets if the timestamp is a arrivalDateTime (or departureTime)
	 */
	public void requestDeparturesForBusPoints(Odv origin, long time, boolean isArrival) {
		settingsAlternativesMode = null;
		if (departureRequest != null) {
			departureRequest.abort();
		}
		
		this.setLastServerContact(System.currentTimeMillis());
		departures.clear();
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		this.lastOrigin = origin;
		this.lastTimestamp = time;
		this.lastIsArrival = isArrival;
		
		if (lastTimestamp == -1) lastTimestamp = System.currentTimeMillis();
		
		// Unlike requestDepartures, realtime is not set here and all-stops and stop-point search
		// are switched off.
		departureRequest = new DepartureRequest(origin, this);	
		departureRequest.setLiveListener(liveListenerFor(departureRequest));
		departureRequest.setUseAllStops(false);
		departureRequest.setUseStopPoints(false);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(time, isArrival);		
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		
		// Create a new HashMap with the previously set additional parameters 
		HashMap<String,String> params = departureRequest.getAdditionalParameters();
		HashMap<String,String> paramsNew = new HashMap<String,String>();
		Iterator<String> i = params.keySet().iterator();
		
		while (i.hasNext()) {
			String key = i.next();
			
			// Both keys are dropped and then replaced with fixed values below, so profile settings
			// cannot override them.
			if (!key.equals("useProxFootSearch") && !key.equals("limit")) paramsNew.put(key, params.get(key));
		}
		
		paramsNew.put("useProxFootSearch", "0");
		paramsNew.put("plSpec_dm", "1"); // Create a new parameter for pl matching mode
		
		// Stop-point parameters are added only when all three values are present; otherwise the
		// request uses the origin alone.
		if ("".equals(origin.getAdditionalStopInformation().area) == false 
			&& "".equals(origin.getAdditionalStopInformation().divaPlatform) == false 
			&& origin.getAttributes().containsKey("STOPPOINT_GLOBAL_ID"))
		{
			paramsNew.put("nameArea_dm", origin.getAdditionalStopInformation().area);
			paramsNew.put("nameKey_dm", origin.getAdditionalStopInformation().divaPlatform);
			paramsNew.put("nameEx_dm", origin.getAttributes().get("STOPPOINT_GLOBAL_ID"));
		}
	
		departureRequest.setAdditionalParameters(paramsNew);
		isRequestRunning = true;
		departureRequest.start();
		this.startTimeoutTimer();
	}
	
	/**
	 * Similar to #requestDepartures except that it uses a profile which doesn't exclude
	 * any of the MOTs. 
	 * 
	 * This requires that any normal request was made before this method call, since it
	 * reuses the parameters of the previous departure request.
	 * 
	 * @see #requestDepartures(Odv, long, boolean)
	 */
	public void requestDeparturesWithAllMOTs() {
		// Fallbacks rebuild from the previous request's parameters and stored origin and time, so
		// a normal request must come first.
		if (departureRequest == null || lastOrigin == null) {
			throw new IllegalStateException("No normal departure request was calculated previously!");
		}
		
		if (departureRequest != null) {
			departureRequest.abort();
		}
		
		this.setLastServerContact(System.currentTimeMillis());
		departures.clear();
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		// Read the old parameters before departureRequest is replaced on the next line.
		HashMap<String,String> params = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(lastOrigin, this);
		departureRequest.setLiveListener(liveListenerFor(departureRequest));
		departureRequest.setUseRealtime(efa.UseRealtime);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);
		HashMap<String,String> paramsNew = new HashMap<String,String>();
		Iterator<String> i = params.keySet().iterator();
		
		while (i.hasNext()) {
			String key = i.next();
			
			// Dropping every exclMOT_ key lifts all transport mode exclusions while keeping the
			// other profile settings.
			if (!key.startsWith("exclMOT_")) paramsNew.put(key, params.get(key));
		}
		
		departureRequest.setAdditionalParameters(paramsNew);
		isRequestRunning = true;
		departureRequest.start();
		this.startTimeoutTimer();
	}
	
	/**
	 * Sets the member variable settingsAlternativesMode to "WalkDuration" and 
	 * tries another (actually longer) walk duration value.
	 * 
	 * @see #requestDeparturesWithLongerWalks()
	 */
	public void requestDeparturesWithDifferentSettings() {
		// The mode must be set before the request so an empty result continues the fallback chain.
		settingsAlternativesMode = "WalkDuration";
		this.requestDeparturesWithLongerWalks();
	}
	
	/**
	 * Similar to #requestDepartures except that it sets the walk duration
	 * parameter "trITMOTvalue100" to 60. 
	 * 
	 * This requires that any normal request was made before this method call, since it
	 * reuses the parameters of the previous departure request.
	 * 
	 * @see #requestDepartures(Odv, long, boolean)
	 */
	public void requestDeparturesWithLongerWalks() {
		if (departureRequest == null || lastOrigin == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
				
		if (departureRequest != null) {
			departureRequest.abort();
		}
		
		this.setLastServerContact(System.currentTimeMillis());
		departures.clear();
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
				
		HashMap<String,String> params = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(lastOrigin, this);
		departureRequest.setLiveListener(liveListenerFor(departureRequest));
		departureRequest.setUseRealtime(efa.UseRealtime);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);
		HashMap<String,String> paramsNew = new HashMap<String,String>();
		Iterator<String> i = params.keySet().iterator();
		
		while (i.hasNext()) {
			String key = i.next();
			
			// The old value is dropped so the fixed value of 60 below always applies, even if the
			// profile set a larger one.
			if (!key.equals("trITMOTvalue100")) paramsNew.put(key, params.get(key));
		}
		
		paramsNew.put("trITMOTvalue100", "60");
		
		departureRequest.setAdditionalParameters(paramsNew);
		isRequestRunning = true;
		departureRequest.start();
		this.startTimeoutTimer();
	}
	
	/**
	 * Similar to #requestDepartures except that it uses a profile which doesn't set
	 * any mobility options. 
	 * 
	 * This requires that any normal request was made before this method call, since it
	 * reuses the parameters of the previous departure request.
	 * 
	 * @see #requestDepartures(Odv, long, boolean)
	 */
	public void requestDeparturesWithoutMobilityOptions() {
		if (departureRequest == null || lastOrigin == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
				
		if (departureRequest != null) {
			departureRequest.abort();
		}
		
		this.setLastServerContact(System.currentTimeMillis());
		departures.clear();
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
				
		HashMap<String,String> params = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(lastOrigin, this);
		departureRequest.setLiveListener(liveListenerFor(departureRequest));
		departureRequest.setUseRealtime(efa.UseRealtime);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);
		HashMap<String,String> paramsNew = new HashMap<String,String>();
		Iterator<String> i = params.keySet().iterator();
		
		while (i.hasNext()) {
			String key = i.next();
			
			// Removes exactly the keys areMobilityOptionsEnabled checks, so after this fallback
			// that check reports false.
			if (!key.equals("noSolidStairs") && 
				!key.equals("noEscalators") && 
				!key.equals("noElevators") &&
				!key.equals("wheelchair"))
			{
				paramsNew.put(key, params.get(key));
			}
		}
		
		departureRequest.setAdditionalParameters(paramsNew);
		isRequestRunning = true;
		departureRequest.start();
		this.startTimeoutTimer();
	}
	
	/**
	 * The same as {@link #requestDepartures(Odv, long, boolean)} but it doesn't include 
	 * proxiWalkFootSearch and uses a new parameter "limit" instead.
	 * 
	 * @param origin Origin of type {@link Odv}
	 * @param time Timestamp of type long
	 * @param isArrival boolean if timestamp is arrivalTime
	 * @param numberOfDepartures Number of departures to get
	 * 
	 * @see #requestDepartures(Odv, long, boolean)
	 */
	public void requestDeparturesWithoutProxFootwalk(Odv origin, long time, boolean isArrival, int numberOfDepartures) {
		settingsAlternativesMode = null;
		if (departureRequest != null) {
			departureRequest.abort();
		}
		
		this.setLastServerContact(System.currentTimeMillis());
		this.lastOrigin = origin;
		this.lastTimestamp = time;
		this.lastIsArrival = isArrival;
		departures.clear();
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		departureRequest = new DepartureRequest(origin, this);	
		departureRequest.setLiveListener(liveListenerFor(departureRequest));
		departureRequest.setUseRealtime(efa.UseRealtime);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(time, isArrival);		
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		
		// Customize the HashMap from the DepartureRequest class
		HashMap<String,String> params = departureRequest.getAdditionalParameters();
		HashMap<String,String> paramsNew = new HashMap<String,String>();
		Iterator<String> i = params.keySet().iterator();
		
		while (i.hasNext()) {
			String key = i.next();
			
			if (!key.equals("useProxFootSearch") && !key.equals("limit")) paramsNew.put(key, params.get(key));
		}
		
		// The limit is sent as its decimal text, e.g. 10 becomes "10".
		paramsNew.put("limit", ""+numberOfDepartures);
		paramsNew.put("useProxFootSearch", "0");
		
		departureRequest.setAdditionalParameters(paramsNew);
		isRequestRunning = true;
		departureRequest.start();		
		this.startTimeoutTimer();
	}
	
	/**
	 * The same as {@link #requestDeparturesWithoutProxFootwalk(Odv, long, boolean, int)} but it
	 * also doesn't search for stops and deletes the assigned stops. The "limit" parameter is
	 * only set if numberOfDepartures isn't -1.
	 * 
	 * @param origin Origin of type {@link Odv}
	 * @param time Timestamp of type long
	 * @param isArrival boolean if timestamp is arrivalTime
	 * @param numberOfDepartures Number of departures to get (-1 for no limit parameter)
	 * 
	 * @see #requestDepartures(Odv, long, boolean)
	 */
	public void requestDeparturesWithoutAssignedStops(Odv origin, long time, boolean isArrival, int numberOfDepartures) {
		settingsAlternativesMode = null;
		if (departureRequest != null) {
			departureRequest.abort();
		}
		
		this.setLastServerContact(System.currentTimeMillis());
		this.lastOrigin = origin;
		this.lastTimestamp = time;
		this.lastIsArrival = isArrival;
		departures.clear();
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		departureRequest = new DepartureRequest(origin, this);	
		departureRequest.setLiveListener(liveListenerFor(departureRequest));
		departureRequest.setUseRealtime(efa.UseRealtime);
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(time, isArrival);		
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		
		// Customize the HashMap from the DepartureRequest class
		HashMap<String,String> params = departureRequest.getAdditionalParameters();
		HashMap<String,String> paramsNew = new HashMap<String,String>();
		Iterator<String> i = params.keySet().iterator();
		
		while (i.hasNext()) {
			String key = i.next();
			
			if (!key.equals("useProxFootSearch") && !key.equals("limit")) paramsNew.put(key, params.get(key));
		}
		
		// -1 leaves the limit out entirely, since any server-side limit from the profile was
		// already filtered out above.
		if (numberOfDepartures != -1) paramsNew.put("limit", ""+numberOfDepartures);
		
		paramsNew.put("useProxFootSearch", "0");
		paramsNew.put("doNotSearchForStops", "1");
		paramsNew.put("deleteAssignedStops_dm", "1");
		
		departureRequest.setAdditionalParameters(paramsNew);
		isRequestRunning = true;
		departureRequest.start();		
		this.startTimeoutTimer();
	}
	
	
	/**
	 * This sets the timestamp of the last server contact. It is set to the
	 * current timestamp when a departure request is started, whenever a departure
	 * is parsed and when the request finishes or is aborted.
	 * 
	 * @param time The timestamp in milliseconds
	 */
	public synchronized void setLastServerContact(long time) {
		this.lastServerContact = time;
	}
	
	/**
	 * Starts a timer which aborts the departure request after the constant 
	 * CONNECTION_TIMEOUT (specified in the HttpRequest class) and reports
	 * the error code -3 to the listener.
	 */
	protected void startTimeoutTimer() {
		// Cancel any pending timeout so an earlier request's timer cannot abort the new request.
		if (timeoutTimer != null) timeoutTimer.cancel();
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer thread reads the field when it fires, so it aborts whichever request
				// is current at that moment. The listener is called on the timer thread, not the
				// UI thread.
				departureRequest.abort();
				
				if (listener != null) 
					listener.onDepartureError(-3);
			}
		}, HttpRequest.CONNECTION_TIMEOUT);
		timeoutTimer = timer;
	}
}
