/*
 * Drives journey-planner trip requests for one listener: it builds a TripRequest from origin,
 * destination, vias, time and an EFA configuration, starts it with a timeout, and collects the
 * Trip objects handed back through onContentUpdate into the shared trips list. onResponseReceived
 * ends a request, may chain a retry with relaxed settings when nothing was found, sorts the trips
 * by realtime departure, notifies the listener and caches the raw XML response in
 * SharedPreferences keyed by origin and destination. The follow-up requests (earlier, later,
 * first, last, without a line, relaxed settings) rebuild their request from the lastOrigin,
 * lastDestination, lastVias and last-time fields, and throw IllegalStateException when no request
 * exists yet. Callbacks are acted on only when their source is the current tripRequest, so results
 * from a replaced request are ignored. Cached responses can be replayed through the same parsing
 * path by loadLastTripResults or fakeTripRequest.
 */
package com.ixvatro.efa.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TripHelper implements IHttpListener, LiveUpdateListener
{
	/**
	 * Name of the SharedPreferences file holding cached responses; each entry's key is the origin
	 * and destination parameter strings joined by ';', and its value is the request time, '####',
	 * then the raw response XML.
	 */
	private static final String LAST_TRIP_RESULTS_PREF_NAME = "TripRequest.LastResults";
	
	/**
	 * Callbacks for trip results. onTripError receives -3 when the timeout timer fires, -4 when a
	 * cached result can't be loaded, or the aborted request's return code; in this class
	 * onTripRequestFinished is only called with 0.
	 */
	public interface TripListenerListener
	{
		public void onNewTrip(Trip newTrip);
		public void onTripError(int errorCode);
		public void onTripRequestFinished(int resultCode);
	}
	
	/**
	 * Fixed configuration; when null, the active profile's EfaConfig is looked up each time one is
	 * needed.
	 */
	private EfaConfig efaConfig = null;
	/**
	 * Set true when the main builder, the walk-only request or a relaxed-settings retry starts,
	 * and false when the current request answers or is aborted.
	 */
	private boolean isRequestRunning = false;
	/**
	 * Parameters of the last full search; the earlier, later, first, last and relaxed-settings
	 * requests rebuild their TripRequest from these.
	 */
	private Odv lastOrigin;
	private Odv lastDestination;
	private List<ViaPoint> lastVias;
	/**
	 * Calculation time in milliseconds; a -1 passed to the main builder is stored here as the
	 * current time.
	 */
	private long lastTimestamp;
	private boolean lastIsArrival = false;
	/**
	 * Time of the last request start, response, abort or delivered trip; read and written through
	 * synchronized methods.
	 */
	private long lastServerContact = System.currentTimeMillis();
	/**
	 * Milliseconds between beginRequest, set by startTimeoutTimer, and the response or abort of
	 * the current request.
	 */
	private long lastRequestDuration;
	private long beginRequest;
	private TripListenerListener listener = null;
	private String settingsAlternativesMode = null; // "WalkDuration", "MOTs", "MobilityRestrictions"
	/**
	 * Current request; every callback compares its source against this, so replacing it drops the
	 * results of the previous one.
	 */
	private TripRequest tripRequest = null;
	/**
	 * Results of the current search, filled by onContentUpdate and sorted by departure in
	 * onResponseReceived; getTrips hands out this same list.
	 */
	private final ArrayList<Trip> trips = new ArrayList<Trip>();
	/**
	 * One timer per request; cancelled when the first trip arrives or the request answers or is
	 * aborted.
	 */
	private Timer timeoutTimer;
	private final SharedPreferences lastTripResults;
	private boolean doNotShowTripsBeforeCalcTime = false;
	private boolean useCompanionViaCalculationParameters = true;
	/**
	 * When true, trips from requestFirstTrip and requestLastTrip reach the listener but are not
	 * added to trips, and those requests keep the current list.
	 */
	private boolean isFirstLastTreatedDifferently = true;
	
	/**
	 * Leaves efaConfig null, so requests use the active profile's EfaConfig.
	 */
	public TripHelper(Context context, TripListenerListener listener)
	{
		this.listener = listener;
		this.lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Fixes the configuration used by the main builder and getCurrentBaseUrl; the earlier, later,
	 * first and last requests still read session and realtime flags from the active profile's
	 * config.
	 */
	public TripHelper(Context context, EfaConfig efaConfig, TripListenerListener listener)
	{
		this.efaConfig = efaConfig;
		this.listener = listener;
		this.lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Checks the current request's parameters for any of the four accessibility keys set to
	 * exactly "true"; a key present with "false" does not count. tripRequest must not be null.
	 */
	public boolean areMobilityOptionsEnabled()
	{
		HashMap<String, String> params = tripRequest.getAdditionalParameters();
		Iterator<String> iter = params.keySet().iterator();
		
		while(iter.hasNext())
		{
			String key = iter.next();
			String val = params.get(key);
			
			if((key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") ||
					key.equals("wheelchair")) && val.equals("true"))
			{
				return true;
			}
			
		}
		return false;
	}
	
	/**
	 * True when any parameter key starts with "exclMOT_", whatever its value.
	 */
	public boolean areMOTsExcluded()
	{
		HashMap<String, String> params = tripRequest.getAdditionalParameters();
		Iterator<String> iter = params.keySet().iterator();
		
		while(iter.hasNext())
		{
			String key = iter.next();
			
			if(key.startsWith("exclMOT_"))
			{
				return true;
			}
			
		}
		return false;
	}

	/**
	 * Parses a response string as if it came from the server; the handler reports to this helper
	 * through setLiveListener, so parsed trips go through onContentUpdate. The trips list is not
	 * cleared first and isRequestRunning is not touched.
	 */
	public void fakeTripRequest(String tripResponse)
	{
		TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
		trh.setLiveListener(this);
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
    	String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
    	byte[] bytes = null;
    	
		// getBytes throws for an unsupported or null encoding name; the catch falls back to the
		// platform default charset.
		try { bytes = tripResponse.getBytes(encoding); }
		catch(Exception ex) { bytes = tripResponse.getBytes(); }
		
		HttpRequest.parseXmlResponse(bytes, trh);
		if(listener != null) listener.onTripRequestFinished(0);
	}
	
	/**
	 * Prefers the trip-specific base URL of the chosen configuration and falls back to its general
	 * BaseUrl.
	 */
	protected String getCurrentBaseUrl()
	{
		EfaConfig efaConfig = this.efaConfig;
		if(efaConfig == null)
		{
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
		}
		
		String baseUrl = efaConfig.TripRequest_BaseUrl;
		if(baseUrl == null)
		{
			baseUrl = efaConfig.BaseUrl;
		}
		
		return baseUrl;
	}

	/**
	 * Returns only the fixed configuration, which is null when the active profile's one is used.
	 */
	public EfaConfig getEfaConfig() 
	{ 
		return this.efaConfig; 
	}
	
	public long getLastRequestDuration()
	{
		return lastRequestDuration;
	}

	public synchronized long getLastServerContact()
	{
		return lastServerContact;
	}
	
	/**
	 * Returns "unknown" before any request exists.
	 */
	public String getLastServerID()
	{
		return tripRequest != null ? tripRequest.getLastServerID() : "unknown";
	}
	
	/**
	 * Returns the query part of the current request's URL including the leading '?', or an empty
	 * string when there is no request.
	 */
	public String getLastTripParameters()
	{
		String s = "";
		if(tripRequest != null)
		{
			String url = tripRequest.generateUrl();
			s = url.substring(url.indexOf("?"));
		}
		
		return s;
	}
	
	/**
	 * Reads the cached entry for this origin/destination pair and returns its stored time in
	 * milliseconds, or -1. An entry "12345####<xml>" splits into two columns and yields 12345; a
	 * missing entry splits into [""] and stays -1, as does a value splitting into more than two
	 * parts. Exceptions are printed and also leave -1.
	 */
	public long getLastTripResultStamp(Odv origin, Odv destination) 
	{		
		long stamp = -1;
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
		
		try
		{
			String key = origin.getParameterString("origin", encoding) 
				+ ";" + destination.getParameterString("destination", encoding);
			
			String[] cols = lastTripResults.getString(key, "").split("####");
			if(cols.length == 2)
			{
				stamp = Long.parseLong(cols[0]);
			}				
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return stamp;
	}
	
	public TripListenerListener getListener()
	{
		return listener;
	}

	/**
	 * Splits at '?', then '&', then '=' without decoding: "host/x?a=1&b=2" gives {a=1, b=2}. A
	 * later duplicate key overwrites an earlier one; the URL must contain '?' and every pair an
	 * '=' followed by a value, or indexing the split arrays throws.
	 */
	public Map<String, String> getParametersFromURLString( String requestURL )
	{ 
		String[] url = requestURL.split( "\\?" ); 
		String[] splittedParams = url[1].split("\\&");
		
		Map<String, String> parameters = new HashMap<String, String>();
		for (String s: splittedParams)
		{
			String[] keyValuePair = s.split("=");
			parameters.put(keyValuePair[0], keyValuePair[1]);
		}

		return parameters;
	}

	public String getSettingsAlternativesMode()
	{
		return settingsAlternativesMode;
	}

	/**
	 * Returns the live list, which later requests clear and refill.
	 */
	public ArrayList<Trip> getTrips()
	{
		return trips;
	}

	public boolean isDoNotShowTripsBeforeCalcTime()
	{
		return doNotShowTripsBeforeCalcTime;
	}

	public boolean isFirstLastTreatedDifferently()
	{
		return isFirstLastTreatedDifferently;
	}

	/**
	 * Uses the same key as getLastTripResultStamp; false when either endpoint is null.
	 */
	public boolean isLastResultStored(Odv origin, Odv destination)
	{
		boolean contains = false;
		
		if(origin != null && destination != null)
		{
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
			
			String key = origin.getParameterString("origin", encoding) 
				+ ";" + destination.getParameterString("destination", encoding);
			
			contains = lastTripResults.contains(key);
		}
		
		return contains;
	}
	
	public boolean isRequestRunning()
	{
		return isRequestRunning;
	}
	
	/**
	 * True when the walk-time parameter trITMOTvalue100 parses to a number below 60, e.g. "30";
	 * the value "60" set by the longer-walk and walk-only requests gives false, and a missing or
	 * non-numeric value throws inside the try and gives false.
	 */
	public boolean isShortWalkDurationSet()
	{
		HashMap<String, String> additionalParameters = tripRequest.getAdditionalParameters();
		try
		{
			String duration = additionalParameters.get("trITMOTvalue100");
			if(Integer.parseInt(duration) < 60)
			{
				return true;
			}
		}
		catch(Exception e) {};
		
		return false;
	}
	
	/**
	 * Replays already parsed trips through onContentUpdate with the current tripRequest as source,
	 * so the same source check, list handling and listener notifications apply as for live
	 * results.
	 */
	public void loadLastTripResults(ArrayList<Trip> trips)
	{
		this.trips.clear();
		for(Trip trip : trips)
		{
			onContentUpdate(tripRequest, trip);
		}
	}
	
	/**
	 * Loads the cached response on a new thread and parses it like a fresh response, so listener
	 * callbacks arrive on that thread. The last-request fields are reset and a plain TripRequest
	 * is created as base for follow-up requests; lastVias is left as it was. Any failure,
	 * including a missing entry whose "" cannot be parsed as the time, reports onTripError(-4).
	 */
	public void loadLastTripResults(final Odv origin, final Odv destination)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String efaKey = ProfileManager.getInstance().getActiveEfaKey();
				String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
				
				try
				{
					String key = origin.getParameterString("origin", encoding) 
						+ ";" + destination.getParameterString("destination", encoding);
					
					// cols[0] holds the stored time and cols[1] the XML.
					String[] cols = lastTripResults.getString(key, "").split("####");
					
					lastOrigin = origin;
					lastDestination = destination;
					lastTimestamp = Long.parseLong(cols[0]);
					lastIsArrival = false;
					// The new request becomes the source onContentUpdate accepts for the replayed
					// trips.
					tripRequest = new TripRequest(origin, destination, TripHelper.this);
					trips.clear();
					
					TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
					trh.setLiveListener(TripHelper.this);
					
					String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
			    	byte[] bytes = null;
					try { bytes = cols[1].getBytes(xmlEncoding); }
					catch(Exception ex) { bytes = cols[1].getBytes(); }
					
					HttpRequest.parseXmlResponse(bytes, trh);
					if(listener != null) listener.onTripRequestFinished(0);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					if(listener != null) listener.onTripError(-4);
				}
			}
		});
		t.start();
	}
	
	/**
	 * Ignores aborts of replaced requests and does nothing without a listener; for the current one
	 * it records timing, clears the running flag, stops the timer and forwards the request's
	 * return code as the error.
	 */
	@Override
	public void onAborted(HttpRequest request)
	{
		if(request == tripRequest && listener != null)
		{
			setLastServerContact(System.currentTimeMillis());
			lastRequestDuration = System.currentTimeMillis() - beginRequest;
			isRequestRunning = false;
			
			if(timeoutTimer != null)
			{
				timeoutTimer.cancel();
			}
			
			listener.onTripError(request.getReturnCode());
		}
	}
	
	/**
	 * Whole-response updates are not used here; trips arrive one by one through the two-argument
	 * overload.
	 */
	@Override
	public void onContentUpdate(HttpRequest request) 
	{		
	}

	/**
	 * Accepts only Trip objects from the current request. Each arriving trip stops the timeout
	 * timer, so a request that has begun delivering is not aborted by it. With
	 * TripRequest_StoreLastAndFirstTrips set every trip is stored; otherwise first/last-trip
	 * results are stored only when isFirstLastTreatedDifferently is false. Without a listener
	 * nothing is stored.
	 */
	@Override
	public void onContentUpdate(Object source, Object newContent) 
	{
		if(newContent instanceof Trip && source == tripRequest)
		{
			setLastServerContact(System.currentTimeMillis());
			
			if(timeoutTimer != null)
			{
				timeoutTimer.cancel();
			}
			
			if(listener != null && AppConfig.getInstance().TripRequest_StoreLastAndFirstTrips)
			{
				Trip trip = (Trip)newContent;
				trips.add(trip);
				
				listener.onNewTrip(trip);
			}
			else if(listener != null)
			{
				// Tag set by requestFirstTrip or requestLastTrip; other requests have no such tag,
				// so their trips are always added.
				String tripRequestType = (String)((TripRequest)source).getTag();
				
				Trip trip = (Trip)newContent;
		
				if(!isFirstLastTreatedDifferently || (!"LastTripRequest".equalsIgnoreCase(tripRequestType) && !"FirstTripRequest".equalsIgnoreCase(tripRequestType)))
				{
					trips.add(trip);
				}
					
				listener.onNewTrip(trip);
			}
		}
	}

	/**
	 * Finishes the current request. When a relaxed-settings search found nothing, it starts the
	 * next retry and returns before the listener hears anything: WalkDuration moves to MOTs if
	 * modes were excluded, else to MobilityRestrictions if accessibility options were set; MOTs
	 * moves to MobilityRestrictions. Otherwise trips are sorted, the listener gets
	 * onTripRequestFinished(0) and a non-empty result is cached.
	 */
	@Override
	public void onResponseReceived(HttpRequest request)
	{
    	if(request == tripRequest && listener != null)
    	{
    		setLastServerContact(System.currentTimeMillis());
    		lastRequestDuration = System.currentTimeMillis() - beginRequest;
			isRequestRunning = false;
			
			if(timeoutTimer != null)
			{
				timeoutTimer.cancel();
			}
			
    		// The checks read the parameters of the request that just finished, which is still
    		// tripRequest at this point.
    		if(settingsAlternativesMode != null && trips.size() == 0)
    		{
    			if(settingsAlternativesMode.equals("WalkDuration"))
    			{
    				if(areMOTsExcluded())
    				{
    					settingsAlternativesMode = "MOTs";
    					requestTripWithAllMOTs();
    					return;
    				}
    				else if(areMobilityOptionsEnabled())
    				{
    					settingsAlternativesMode = "MobilityRestrictions";
    					requestTripWithoutMobilityOptions();
    					return;
    				}
    			}
    			else if(settingsAlternativesMode.equals("MOTs"))
    			{
    				if(areMobilityOptionsEnabled())
    				{
						settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}
				}
    		}
    		
    		// Ascending realtime departure; requestLaterTrips relies on this to take the last
    		// element as the latest departure.
    		Collections.sort(trips, new Comparator<Trip>()
    		{
				@Override
				public int compare(Trip t1, Trip t2)
				{
					return (int)(t1.getRealtimeDepartureStamp() - t2.getRealtimeDepartureStamp()); 
				}
			});
    		
			listener.onTripRequestFinished(0);
			
			if(trips != null && trips.size() > 0)
			{
				// Only a non-empty result overwrites the cache, so an empty search keeps the
				// previous entry.
				updateLastTripResults(lastOrigin, lastDestination, request);
			}
    	}
	}

	/**
	 * Deletes each cached entry whose origin/destination pair matches neither a recent connection
	 * nor a favourite from ProfileManager, comparing parameter strings built with the current URL
	 * encoding. Each removal is committed on its own.
	 */
	protected void removeUnusedLastTripResults() 
	{
		Object[] keys = lastTripResults.getAll().keySet().toArray();
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
		
		for (int i = 0; i < keys.length; i++)
		{
			String key = (String) keys[i];
			// Splits the key back into the two parameter strings joined in updateLastTripResults.
			String[] cols = key.split(";");
			String originParams = cols[0];
			String destParams = cols[1];
			
			boolean isStillUsed = false;
			ArrayList<Connection> conns = ProfileManager.getInstance().getLastTrips();
			for(Connection con : conns)
			{
				String o = con.getOrigin().getParameterString("origin", encoding);
				String d = con.getDestination().getParameterString("destination", encoding);
				if(o.equals(originParams) && d.equals(destParams))
				{
					isStillUsed = true;
					break;
				}
			};
			
			if(!isStillUsed)
			{
				ArrayList<FavoriteConnection> favCons = ProfileManager.getInstance().getFavoriteTrips();
				for(FavoriteConnection fcon : favCons)
				{
					String o = fcon.getOrigin().getParameterString("origin", encoding);
					String d = fcon.getDestination().getParameterString("destination", encoding);
					if(o.equals(originParams) && d.equals(destParams))
					{
						isStillUsed = true;
						break;
					}
				};
			}
			
			if(!isStillUsed)
			{
				lastTripResults.edit().remove(key).commit();
			}
		}
	}
	
	/**
	 * Asks for count trips ending before the first public-transport trip in the list:
	 * arrival-based at that trip's realtime arrival minus one minute, e.g. 600000 ms gives 540000.
	 * Does nothing when trips is empty and throws TripCalculationException when only
	 * individual-transport trips exist. trips is kept, so new results are appended; this request
	 * does not start the timeout timer or set isRequestRunning.
	 */
	public void requestEarlierTrips(int count)
	{
		if(tripRequest == null || lastOrigin == null || lastDestination == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if(trips.size() == 0)
		{
			return;
		}

    	setLastServerContact(System.currentTimeMillis());
    	
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		Trip first = null;
		for(Trip trip : trips)
		{
			if(!trip.isIndividualTransportTrip())
			{
				first = trip;
				break;
			}
		}
		
		if(first == null)
		{
			throw new TripCalculationException("No public transport trip !");
		}
		
		long calcTime = first.getRealtimeArrivalStamp() - 60000;
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		
		if(lastVias != null)
		{
			for(ViaPoint via : lastVias)
			{
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setNumberOfTrips(count);
		tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
		tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
		tripRequest.getAdditionalParameters().put("calcMonoTrip", "0");
		tripRequest.getAdditionalParameters().put("noAlt", "1");
		
		if(useCompanionViaCalculationParameters)
		{
			tripRequest.setUseCompanionViaCalculationParameters(true);
		}
		
		// Unlike the first/last requests, no profile parameters are excluded here.
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
		tripRequest.setLiveListener(TripHelper.this);
		tripRequest.setCalcTime(calcTime, true);
		tripRequest.start();
	}
	
	/**
	 * Searches one trip departing at endOfTheDayHour:endOfTheDayMinute on the day of date; seconds
	 * and milliseconds come from date because only hour and minute are set. With
	 * isFirstLastTreatedDifferently false, the list and retry mode are reset so this trip replaces
	 * the results; otherwise existing trips stay and the tagged trip is only passed to the
	 * listener unless TripRequest_StoreLastAndFirstTrips is set.
	 */
	public void requestFirstTrip(long date, int endOfTheDayHour, int endOfTheDayMinute)
	{
		if(tripRequest == null || lastOrigin == null || lastDestination == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
    	setLastServerContact(System.currentTimeMillis());
    	
    	if(!isFirstLastTreatedDifferently)
    	{
    		settingsAlternativesMode = null;
    		trips.clear();
    	}

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		cal.set(Calendar.HOUR_OF_DAY, endOfTheDayHour);
		cal.set(Calendar.MINUTE, endOfTheDayMinute);
		long calcTime = cal.getTimeInMillis();	
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		
		if(lastVias != null)
		{
			for(ViaPoint via : lastVias)
			{
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setNumberOfTrips(1);
		tripRequest.getAdditionalParameters().put("useProxFootSearch", "0");
		tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
		tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
		
		if(useCompanionViaCalculationParameters)
		{
			tripRequest.setUseCompanionViaCalculationParameters(true);
		}
		
		// TripRequest_FirstLastTrip_ExcludeParameters is passed as the second argument when
		// profile parameters are added.
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), AppConfig.getInstance().TripRequest_FirstLastTrip_ExcludeParameters);
		tripRequest.setLiveListener(TripHelper.this);
		tripRequest.setCalcTime(calcTime, false);
		// onContentUpdate reads this tag to decide whether the trip joins trips.
		tripRequest.setTag("FirstTripRequest");
		tripRequest.start();
	}
	
	/**
	 * Searches one trip arriving by endOfTheDayHour:endOfTheDayMinute on the day after date, e.g.
	 * date on day D with 2 and 30 gives an arrival-based search at 02:30 on day D+1. List handling
	 * matches requestFirstTrip.
	 */
	public void requestLastTrip(long date, int endOfTheDayHour, int endOfTheDayMinute)
	{
		if(tripRequest == null || lastOrigin == null || lastDestination == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
    	setLastServerContact(System.currentTimeMillis());
    	
    	if(!isFirstLastTreatedDifferently)
    	{
    		settingsAlternativesMode = null;
    		trips.clear();
    	}

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		cal.add(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, endOfTheDayHour);
		cal.set(Calendar.MINUTE, endOfTheDayMinute);
		long calcTime = cal.getTimeInMillis();	
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		
		if(lastVias != null)
		{
			for(ViaPoint via : lastVias)
			{
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setNumberOfTrips(1);
		tripRequest.getAdditionalParameters().put("useProxFootSearch", "0");
		tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
		tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
		
		if(useCompanionViaCalculationParameters)
		{
			tripRequest.setUseCompanionViaCalculationParameters(true);
		}

		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), AppConfig.getInstance().TripRequest_FirstLastTrip_ExcludeParameters);
		tripRequest.setLiveListener(TripHelper.this);
		tripRequest.setCalcTime(calcTime, true);
		tripRequest.setTag("LastTripRequest");
		tripRequest.start();
	}
	
	/**
	 * Asks for count trips departing after the last listed trip: departure-based at its realtime
	 * departure plus one minute, e.g. 600000 ms gives 660000. Unlike requestEarlierTrips, the last
	 * trip is used even if it is individual transport. trips is kept, so new results are appended.
	 */
	public void requestLaterTrips(int count)
	{
		if(tripRequest == null || lastOrigin == null || lastDestination == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if(trips.size() == 0)
		{
			return;
		}

    	setLastServerContact(System.currentTimeMillis());
    	
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		Trip last = trips.get(trips.size() - 1);
		long calcTime = last.getRealtimeDepartureStamp() + 60000;
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);

		if(lastVias != null)
		{
			for(ViaPoint via : lastVias)
			{
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setNumberOfTrips(count);
		tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
		tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
		tripRequest.getAdditionalParameters().put("calcMonoTrip", "0");
		tripRequest.getAdditionalParameters().put("noAlt", "1");
		
		if(useCompanionViaCalculationParameters)
		{
			tripRequest.setUseCompanionViaCalculationParameters(true);
		}
		
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
		tripRequest.setLiveListener(TripHelper.this);
		tripRequest.setCalcTime(calcTime, false);
		tripRequest.start();
	}

	/**
	 * Replans from the trip's origin to the end of the given partial trip, arriving one minute
	 * before that leg's arrival, as one trip without alternatives. It goes through the main
	 * builder, so the last-request fields and trips are replaced.
	 */
	public void requestShiftedTripEarlier(Trip trip, PartialTrip pt)
	{
		Odv origin = trip.getOrigin();
		Odv dest = pt.getDestination();
		long time = pt.getArrivalStamp() - 60000;;
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		HashMap<String, String> forcedParams = new HashMap<String, String>();
		forcedParams.put("noAlt", "1");
		forcedParams.put("calcOneDirection", "1");
		
		requestTrips(origin, dest, null, time, true, 1, efa, forcedParams, null);
	}
	
	/**
	 * Replans from the start of the partial trip to the trip's destination, departing one minute
	 * after that leg's departure, through the main builder as well.
	 */
	public void requestShiftedTripLater(Trip trip, PartialTrip pt)
	{
		Odv origin = pt.getOrigin();
		Odv dest = trip.getDestination();
		long time = pt.getDepartureStamp() + 60000;;
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		HashMap<String, String> forcedParams = new HashMap<String, String>();
		forcedParams.put("noAlt", "1");
		forcedParams.put("calcOneDirection", "1");
		
		requestTrips(origin, dest, null, time, false, 1, efa, forcedParams, null);
	}

	/**
	 * Uses -1 as trip count, which leaves the request's default count unset.
	 */
	public void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival)
	{
		requestTrips(origin, destination, vias, timestamp, isArrival, -1);
	}
	
	/**
	 * Uses the fixed efaConfig when set, otherwise the active profile's configuration.
	 */
	public void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival, int numberOfTrips)
	{
		if(efaConfig != null)
		{
			requestTrips(origin, destination, vias, timestamp, isArrival, efaConfig);
		}
		else
		{
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
			
			requestTrips(origin, destination, vias, timestamp, isArrival, numberOfTrips, efa, null, null);
		}
	}

	protected void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival, EfaConfig efa)
	{
		requestTrips(origin, destination, vias, timestamp, isArrival, -1, efa, null, null);
	}
	
	/**
	 * Main builder: aborts any running request, resets retry mode and results, stores the
	 * last-request fields, configures a new TripRequest, merges parameters and starts it with the
	 * timeout timer. Parameters apply in the order profile, then whitelistParameters overriding,
	 * then blacklistParameters removing, so a key in both lists ends up absent.
	 */
	protected void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long timestamp, boolean isArrival, int numberOfTrips, 
			EfaConfig efa, HashMap<String, String> whitelistParameters, ArrayList<String> blacklistParameters)
	{
		if(tripRequest != null) tripRequest.abort();
    	
    	setLastServerContact(System.currentTimeMillis());
    	settingsAlternativesMode = null;
    	trips.clear();
    	
    	lastOrigin = origin;
    	lastDestination = destination;
    	lastVias = vias;
    	lastTimestamp = timestamp;
    	lastIsArrival = isArrival;
    	// Only the stored time becomes now; setCalcTime below still receives timestamp as passed.
    	if(lastTimestamp == -1) lastTimestamp = System.currentTimeMillis();
    	
		tripRequest = new TripRequest(origin, destination, this);
		
		if(vias != null)
		{
			for(ViaPoint via : vias)
			{
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setBaseUrl(efa.TripRequest_BaseUrl != null ? efa.TripRequest_BaseUrl : efa.BaseUrl);
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(TripHelper.this);
		
		if(numberOfTrips > 0)
		{
			tripRequest.setNumberOfTrips(numberOfTrips);
		}
		
		if(useCompanionViaCalculationParameters)
		{
			tripRequest.setUseCompanionViaCalculationParameters(true);
		}

		if(doNotShowTripsBeforeCalcTime)
		{
			tripRequest.setDoNotShowTripsBeforeCalcTime(true);
		}

		tripRequest.setCalcTime(timestamp, isArrival);
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
		
		if(whitelistParameters != null)
		{
			Iterator<String> iter = whitelistParameters.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				String val = whitelistParameters.get(key);
				tripRequest.getAdditionalParameters().put(key, val);
			}
		}
		
		if(blacklistParameters != null)
		{
			for(String key : blacklistParameters)
			{
				tripRequest.getAdditionalParameters().remove(key);
			}
		}
		
		isRequestRunning = true;
		tripRequest.start();
		// startTimeoutTimer sets beginRequest, from which lastRequestDuration is measured.
		startTimeoutTimer();
		
		// The URL is built only for logging, when HERMES support is enabled.
		if(AppConfig.getInstance().HERMES_Support_Enabled)
		{
			String url = tripRequest.generateUrl();
			Log.d("TripHelper", "fire a trip request: " + url);		
		}
	}

	public void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival)
	{
		if(efaConfig != null)
		{
			requestTrips(origin, destination, null, timestamp, isArrival, efaConfig);
		}
		else
		{
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
			
			requestTrips(origin, destination, null, timestamp, isArrival, efa);
		}
	}

	/**
	 * Each call to the main builder aborts the previous request and clears trips, so after the
	 * loop only the last known configuration's request is current and delivers results; unknown
	 * keys are skipped.
	 */
	public void requestTrips(Odv origin, Odv destination, long timestamp, boolean isArrival, String[] efaKeys)
	{
		for(String key : efaKeys)
		{
			EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(key);
			if(efa != null)
			{
				requestTrips(origin, destination, null, timestamp, isArrival, efa);
			}
		}
	}

	/**
	 * Starts the retry chain; the mode is set before requestTripWithLongerWalks, which does not
	 * reset it, so onResponseReceived can move to the next relaxation when nothing is found.
	 * Requires a previous request.
	 */
	public void requestTripsAndTryDifferentSettings()
	{
		settingsAlternativesMode = "WalkDuration";
		requestTripWithLongerWalks();
	}
	
	public void requestTripsWalkOnly(Odv origin, Odv destination)
	{
		requestTripsWalkOnly(origin, destination, -1);
	}
	
	/**
	 * Single pedestrian-only trip at timestamp, or now when -1; lastVias is cleared and no EFA
	 * session, realtime or profile parameters are set on this request.
	 */
	public void requestTripsWalkOnly(Odv origin, Odv destination, long timestamp)
	{
		if(tripRequest != null) tripRequest.abort();
		settingsAlternativesMode = null;
		trips.clear();
		lastOrigin = origin;
		lastDestination = destination;
		lastVias = null;
		lastTimestamp = timestamp != -1 ? timestamp : System.currentTimeMillis();
		lastIsArrival = false;
		tripRequest = new TripRequest(origin, destination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setLiveListener(TripHelper.this);
		
		if(timestamp != -1)
		{
			tripRequest.setCalcTime(timestamp, false);
		}
		else
		{
			tripRequest.setCalcTime(DateTimeHelper.now(), false);
		}
		
		tripRequest.setNumberOfTrips(1);
		tripRequest.getAdditionalParameters().put("itOptionsActive", "1");
		tripRequest.getAdditionalParameters().put("computeMonomodalTripPedestrian", "1");
		tripRequest.getAdditionalParameters().put("onlyITPedestrian", "1");
		// Walk time 60, the value isShortWalkDurationSet treats as not short.
		tripRequest.getAdditionalParameters().put("trITMOTvalue100", "60");
		
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	
	/**
	 * Repeats the last search excluding a line: selLine and mustExcl are added if missing and
	 * spaces in line become %20, e.g. "S 1" becomes "S%201". Time, direction and vias come from
	 * the last-request fields.
	 */
	public void requestTripsWithoutLine(String line)
	{
		if(tripRequest == null || lastOrigin == null || lastDestination == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if(tripRequest != null) tripRequest.abort();
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		trips.clear();
    	setLastServerContact(System.currentTimeMillis());
    	
    	// params is the old request's own map, taken before tripRequest is replaced, so its
    	// changes carry into the new request through setAdditionalParameters.
    	HashMap<String,String> params = tripRequest.getAdditionalParameters();
    	if(!params.containsKey("selLine"))
    	{
    		params.put("selLine", "1");
    	}
    	if(!params.containsKey("mustExcl"))
    	{
    		params.put("mustExcl", "1");
    	}
    	params.put("mustExclLine", line.replaceAll(" ", "%20"));
    	
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setAdditionalParameters(params);
		
		if(lastVias != null)
		{
			for(ViaPoint via : lastVias)
			{
				tripRequest.addViaPoint(via);
			}
		}
		tripRequest.setLiveListener(TripHelper.this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
		
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	
	/**
	 * Repeats the last search with the same time and vias but drops every exclMOT_ key from the
	 * previous request's parameters, e.g. {exclMOT_5=1, foo=bar} becomes {foo=bar}.
	 * settingsAlternativesMode is left unchanged so the retry chain can continue.
	 */
	public void requestTripWithAllMOTs()
	{
		if(tripRequest == null || lastOrigin == null || lastDestination == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if(tripRequest != null) tripRequest.abort();
    	
    	setLastServerContact(System.currentTimeMillis());
    	
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		trips.clear();
		
    	// Read before tripRequest is replaced; afterwards the old request is no longer reachable.
    	HashMap<String,String> params = tripRequest.getAdditionalParameters();
				
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(TripHelper.this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
		
		HashMap<String,String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();

		while(keys.hasNext())
		{
			String key = keys.next();
			
			if(!key.startsWith("exclMOT_"))
			{
				filteredParams.put(key, params.get(key));
			}
		}
		
		if(lastVias != null)
		{
			for(ViaPoint via : lastVias)
			{
				tripRequest.addViaPoint(via);
			}
		}
    	
		tripRequest.setAdditionalParameters(filteredParams);
		
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	
	/**
	 * Repeats the last search with trITMOTvalue100 replaced by 60 and all other previous
	 * parameters kept; first step of requestTripsAndTryDifferentSettings.
	 */
	public void requestTripWithLongerWalks()
	{
		if(tripRequest == null || lastOrigin == null || lastDestination == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if(tripRequest != null) tripRequest.abort();
    	
    	setLastServerContact(System.currentTimeMillis());
    	
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		trips.clear();
		
    	HashMap<String,String> params = tripRequest.getAdditionalParameters();
				
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(TripHelper.this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
		
		HashMap<String,String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();

		while(keys.hasNext())
		{
			String key = keys.next();
			
			if(!key.equals("trITMOTvalue100"))
			{
				filteredParams.put(key, params.get(key));
			}
		}
		
		filteredParams.put("trITMOTvalue100", "60");
		
		if(lastVias != null)
		{
			for(ViaPoint via : lastVias)
			{
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setAdditionalParameters(filteredParams);
		
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	
	/**
	 * Repeats the last search without the four accessibility keys, whatever their values; last
	 * step of the retry chain.
	 */
	public void requestTripWithoutMobilityOptions()
	{
		if(tripRequest == null || lastOrigin == null || lastDestination == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if(tripRequest != null) tripRequest.abort();
    	
    	setLastServerContact(System.currentTimeMillis());
    	
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		
		trips.clear();
		
    	HashMap<String,String> params = tripRequest.getAdditionalParameters();
				
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(TripHelper.this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
		
		HashMap<String,String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();

		while(keys.hasNext())
		{
			String key = keys.next();
			
			if(!key.equals("noSolidStairs") && !key.equals("noEscalators") && !key.equals("noElevators") &&
					!key.equals("wheelchair"))
			{
				filteredParams.put(key, params.get(key));
			}
		}
		
		if(lastVias != null)
		{
			for(ViaPoint via : lastVias)
			{
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setAdditionalParameters(filteredParams);
		
		isRequestRunning = true;
		tripRequest.start();
		startTimeoutTimer();
	}
	
	/**
	 * Hands the last endpoints and the current request to OfflineTripResultsManager and returns
	 * its result.
	 */
	public boolean saveConnectionTripResults(Context context)
	{
		boolean succeeded = OfflineTripResultsManager.getInstance().saveConnectionTripResults(context, 
				lastOrigin, lastDestination, tripRequest);
		
		return succeeded;
	}

	/**
	 * Passed to TripRequest only by the main builder.
	 */
	public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime)
	{
		this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
	}
	
	public void setEfaConfig(EfaConfig efaConfig) 
	{ 
		this.efaConfig = efaConfig; 
	}
	
	/**
	 * Read when requestFirstTrip or requestLastTrip starts and each time a tagged trip arrives.
	 */
	public void setFirstLastTreatedDifferently(boolean isFirstLastTreatedDifferently)
	{
		this.isFirstLastTreatedDifferently = isFirstLastTreatedDifferently;
	}
	
	public synchronized void setLastServerContact(long millis)
	{
		lastServerContact = millis;
	}
	
	public void setListener(TripListenerListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Read by the main builder and the earlier, later, first and last requests; the
	 * relaxed-settings, without-line and walk-only requests do not use it.
	 */
	public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters)
	{
		this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
	}

	/**
	 * Restarts the request clock and replaces any pending timer with one that, after
	 * HttpRequest.CONNECTION_TIMEOUT, aborts whatever tripRequest is current at that moment and
	 * reports -3. The first delivered trip, a response or an abort of the current request cancels
	 * it.
	 */
	protected void startTimeoutTimer()
	{
		beginRequest = System.currentTimeMillis();
		if(timeoutTimer != null) timeoutTimer.cancel();
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() 
		{
			@Override
			public void run()
			{
				tripRequest.abort();
				if(listener != null) listener.onTripError(-3);
			}
		}, HttpRequest.CONNECTION_TIMEOUT);
	}
	
	/**
	 * Caches the raw response of a finished request under the origin/destination key together with
	 * lastTimestamp, publishes it as the global value "TripResponse", then prunes entries no
	 * longer linked to a recent or favourite connection. Nothing is stored when origin is null or
	 * the current position.
	 */
	protected void updateLastTripResults(Odv origin, Odv destination, HttpRequest request)
	{
		if(origin == null || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
		{
			return;
		}
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
		
		try
		{
			String key = origin.getParameterString("origin", encoding) 
				+ ";" + destination.getParameterString("destination", encoding);
			
			byte[] response = ((TripRequest)request).getResponse();
			String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
			String s = null;
			
			// Decodes with the configured XML encoding, falling back to the platform default
			// charset.
			try { s = new String(response, xmlEncoding); }
			catch(Exception ex) { s = new String(response); }
			
			// Value format read back by getLastTripResultStamp and loadLastTripResults: time,
			// '####', then the XML.
			lastTripResults.edit().putString(key, lastTimestamp + "####" + s).commit();
			GlobalDataManager.getInstance().saveGlobalValue("TripResponse", s);
		}
		catch (Exception ex)
		{
			android.util.Log.e("TripHelper", "Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		removeUnusedLastTripResults();
	}
}
