/*
 * Builds an EFA XML_TRIP_REQUEST2 query from origin, destination, optional via points, a
 * calculation time and extra parameters, then sends it through HttpRequest with this object as the
 * callback. The start methods mark the request active before sending, and both callbacks only do
 * work while it is still active. onResponseReceived parses the answer through a
 * TripResponseHandler into the shared trips list, stamps each trip with session ID, request ID and
 * position, and then notifies the listener. abort stops both the HTTP call and the parsing, so
 * nothing is reported afterwards.
 */
package com.ixvatro.efa.http.trip;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class TripRequest extends HttpGetRequest implements IHttpListener 
{
	
    /**
     * A value of 0 or less means no time was set: itdTime and itdDate are left out and
     * calcOneDirection=1 is always sent.
     */
    protected long calcTime = 0;  //time in milliseconds
    protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
    protected Odv destination = null;
    protected boolean isArrivalTime = false; //defines if the calctime is arrival or departure time
    /**
     * May be null; every notification is skipped then.
     */
    private IHttpListener listener = null;
    protected int numberOfTrips = 4; //number of trips we should get
    protected Odv origin = null;

    /**
     * onAborted resends only while this is below 3, and each resend adds one.
     */
    private int retries = 3;
    
    /**
     * A new one is made for each response and kept so that abort and the last server ID can reach
     * it.
     */
    private TripResponseHandler handler;
    
    //place to store the trip alternatives
    private final ArrayList<Trip> trips = new ArrayList<Trip> ();
    
    //is EFA server parameter which defines if realtime or timetable data shall be used.
    private boolean useRealtime = true; 

	private boolean doNotShowTripsBeforeCalcTime = false;
	
	private boolean useCompanionViaCalculationParameters = false;

    /**
     * Stays null until the first via is added; while null, the via section of the URL is left out.
     */
    protected List<ViaPoint> viaPoints = null;
    
	private byte[] response;
	
    private String lastServerID = "unknown";
	
    /**
     * Takes the trip count from AppConfig; origin and destination must still be set before start,
     * because URL building and tracking dereference them.
     */
    public TripRequest()
    {
    	numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
    	setBaseUrl(BASE_URL);
    }
    public TripRequest(final IHttpListener listener)
    {
    	this.listener = listener;
    }

    public TripRequest(final Odv origin, final Odv destination, final IHttpListener listener)
    {
    	this.origin = origin;
    	this.destination = destination;
    	this.listener = listener;
    	numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
    	setBaseUrl(BASE_URL);
    }
    /**
     * Each of the vias is added as a via point without mot restriction or interchange duration.
     */
    public TripRequest(final Odv origin, final Odv destination, final List <Odv> vias, final IHttpListener listener)
    {
    	this.origin = origin;
    	this.destination = destination;
    	this.listener = listener;
    	if (vias != null)
    		for (Odv via : vias)
    			addViaPoint(new ViaPoint(via));
    	numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
    	setBaseUrl(BASE_URL);
    }
    
    /**
     * Also stops the handler, so a parse in progress ends inactive and onResponseReceived reports
     * no result.
     */
    @Override
    public void abort ()
    {
    	super.abort();
    	if (handler != null)
    		handler.abort();
    }
    
    /** Add a via point to the calculation */
    public void addVia(final Odv via, final int mot, final int interchangeDuration)
    {
    	if (viaPoints == null)
    		viaPoints = new ArrayList<ViaPoint>();
		ViaPoint viaPoint = new ViaPoint(via, mot, interchangeDuration);
    	viaPoints.add(viaPoint);
    	
    }

    /** Add a via point to the calculation */
    public void addViaPoint(ViaPoint viaPoint)
    {
    	if (viaPoints == null)
    		viaPoints = new ArrayList<ViaPoint>();
    	viaPoints.add(viaPoint);
    }
    
    /**
     * Parameters are appended in a fixed order: session, language, count, coordinate format, time,
     * direction, origin, destination, vias, additional parameters, then permanent ones.
     */
    @Override
    public String generateUrl ()
    {
        final StringBuilder url = new StringBuilder();
        url.append(getBaseUrl());
        if (!getBaseUrl().endsWith("/"))
        	url.append("/");
        url.append("XML_TRIP_REQUEST2?");
        if (requiresEFASession)
        {
            // Both IDs are sent as 0 when the server needs an EFA session.
            url.append("sessionID=").append("0").append("&");
            url.append("requestID=").append("0").append("&");
        }
        url.append("language=").append(I18n.usedLanguage).append("&");
        
		if(this.numberOfTrips > 0)
			url.append("calcNumberOfTrips=").append(this.numberOfTrips).append("&");
        
        url.append("coordListOutputFormat=STRING").append("&");
        url.append("coordOutputFormat=").append(coordOutputFormat).append("&");
        url.append("coordOutputFormatTail=0").append("&");
        url.append("locationServerActive=1").append("&");
        
        if (calcTime > 0)
        {
            //append the calcTime
        	int time = DateTimeHelper.getTimeAsInt(calcTime);
			// A time value of 905 becomes "905" and is padded to "0905".
			String timeStr = time + "";
			// itdTime is expected as four digits (HHMM)
			while (timeStr.length() < 4)
				timeStr = "0" + timeStr;
        	url.append("itdTime=").append(timeStr).append("&");
        	
        	int date =  DateTimeHelper.getDateAsInt(calcTime);
        	url.append("itdDate=").append(date).append("&");
        }
        // if no calc time is given or the AppConfig / this request is set to not show trips before calc time, we append calcOneDirection=1
		if(this.calcTime <= 0 || AppConfig.getInstance().TripCalculation_DoNotShowTripsBeforeCalcTime || this.doNotShowTripsBeforeCalcTime)
	        url.append("calcOneDirection=1&");

	    // Without this flag the server treats calcTime as a departure time.
	    if (this.isArrivalTime)
	    	url.append("itdTripDateTimeDepArr=arr&");
        
        // Both places must be non-null here.
        url.append(origin.getParameterString("origin", URL_CHARSET_NAME)).append("&");
        
        url.append(destination.getParameterString("destination", URL_CHARSET_NAME)).append("&");

        // ============= Via Points  ====================================
        if (viaPoints != null)
        {
        	
        	// This mode repeats the single name "via" for every point and sends a dwell time only
        	// when it is above zero.
        	if (useCompanionViaCalculationParameters)
        	{
	    		for (int i = 0; i < viaPoints.size(); i++)
	    		{
	    			ViaPoint via = viaPoints.get(i);
	    			url.append(via.getPoint().getParameterString("via", URL_CHARSET_NAME));
	    			if(via.getInterchangeDuration() > 0)
	    			{
	    				url.append("&");
	    		        url.append("dwellTimeMinutes=").append(via.getInterchangeDuration());
	    		        url.append("&");
	    		        url.append("computationType=").append("SEQUENCE");    				
	    			}
	    			url.append("&");
	    				
	        	}
        	}
        	else
        	{
			
	    		// Numbered mode: each point gets its own name, via1, via2 and so on, so that
	    		// per-point mot and dwell-time parameters can refer to it.
	    		url.append("&");
	    		url.append("addViaPos=1");
	    		url.append("&");
	    		url.append("computationType=");
				url.append("sequenceex");
	    		
	    		for (int i = 0; i < viaPoints.size(); i++)
	    		{
					// For the second point (i = 1) the names are via2, mot_via2 and
					// dwellTime_via2.
					String viaName = "via" + (i+1);
					
					// Via point
					url.append("&");
					url.append(viaPoints.get(i).getPoint().getParameterString(viaName, URL_CHARSET_NAME));
	    			
		    		// A mot of -1 leaves out the transport-mode parameter for this point.
		    		if (viaPoints.get(i).getMot() != -1)
		    		{
		    			url.append("&");
		    			url.append("mot_").append(viaName).append("=").append(viaPoints.get(i).getMot());
		    		}
		    		if (viaPoints.get(i).getInterchangeDuration() > 0)
		    		{
		    			url.append("&");
		    			url.append("dwellTime_").append(viaName).append("=").append(viaPoints.get(i).getInterchangeDuration());
		    		}
	        	}
	    		url.append("&");
        	}
    		
    		
    	}
        // =========================================================================
        
        // === set all additional parameters ===========
        String tripTimeParameters = generateAdditionalParameterString();
        // useRealtime=1 is written only when the additional parameters are non-empty, do not
        // already contain useRealtime, and realtime is on.
        if (tripTimeParameters !=null && tripTimeParameters.length() > 0 && !tripTimeParameters.contains("useRealtime"))
        {
           	if (useRealtime) 
       			url.append("useRealtime=1").append("&");
        	url.append(tripTimeParameters).append("&");
        }
        else
        {
    		url.append("&");
        	url.append(tripTimeParameters);
        }
        
        // append the permanent additional parameters
        if(getPermanentAdditionalParameterString() != null)
        {
        	url.append("&");
        	url.append(getPermanentAdditionalParameterString());
        }
        
        return url.toString();
    }
	public long getCalcTime ()
	{
		return calcTime;
	}

	public Odv getDestination ()
	{
		return destination;
	}

	/** Returns the ServerID reported by the last response handler */
		public String getLastServerID ()
		{
			return this.lastServerID;
		}

	public IHttpListener getListener ()
	{
		return this.listener;
	}

	public int getNumberOfTrips()
	{
		return this.numberOfTrips;
	}

	public Odv getOrigin ()
	{
		return this.origin;
	}

	/**
	 * @return the response
	 */
	public byte[] getResponse()
	{
		return this.response;
	}

	public ArrayList<Trip> getTrips ()
	{
		return this.trips;
	}


	public boolean isDoNotShowTripsBeforeCalcTime ()
	{
		return doNotShowTripsBeforeCalcTime;
	}

    
    public boolean isUseRealtime ()
	{
		return useRealtime;
	}

	/**
	 * @param isArrivalTime - if the set calcTime is arrivalTime
	 */
    public void setCalcTime (final long calcTime, final boolean isArrivalTime)
    {
    	this.calcTime = calcTime;
    	this.isArrivalTime = isArrivalTime;
    }


	public void setDestination (final Odv destination)
	{
		this.destination = destination;
	}

	/**
	 * Define whether trips are only used which go from this.calcTime to the future.
	 * @param doNotShowTripsBeforeCalcTime
	 */
	public void setDoNotShowTripsBeforeCalcTime (final boolean doNotShowTripsBeforeCalcTime)
	{
		this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
	}
	
    public void setListener (final IHttpListener listener)
    {
		this.listener = listener;
	}

	/**
	 * @param numberOfTrips
	 *            the numberOfTrips to set
	 */
	public void setNumberOfTrips (final int numberOfTrips)
	{
		this.numberOfTrips = numberOfTrips;
	}


	public void setOrigin (final Odv origin)
	{
		this.origin = origin;
	}

	public void setUseCompanionViaCalculationParameters (boolean useCompanionViaCalculationParameters)
	{
		this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
	}
	
	public void setUseRealtime (final boolean useRealtime)
	{
		this.useRealtime = useRealtime;
	}

	
    /**
     * Builds the URL first, then records origin, destination and profile settings through
     * StateManager before sending.
     */
    public void start ()
    {
        final String url = generateUrl();
        
        // track origin, destination and trip settings of the query
		StateManager.getInstance().trackEvent("TripRequest", "OriginType", origin.getType(), 1);
        String originName = origin.getFullName() + " [" + origin.getType() + ";" + origin.getID() + "]";
        StateManager.getInstance().trackEvent("TripRequest", "Origin", originName, 1);
        
        StateManager.getInstance().trackEvent("TripRequest", "DestinationType", destination.getType(), 1);
        String destName = destination.getFullName() + " [" + destination.getType() + ";" + destination.getID() + "]";
        StateManager.getInstance().trackEvent("TripRequest", "Destination", destName, 1);
        
    	String settingsInfo = ProfileManager.getInstance().getTripParameterString();
    	StateManager.getInstance().trackEvent("TripRequest", "Settings", settingsInfo, 1);
    	
        // Must come before the send, because both callbacks ignore the answer while the request is
        // inactive.
        setActive(true);
        HttpRequest.request(url, this);
    }

    /** This call will use the given url instead of generating it */
    public void start (final String url)
    {
        // Skips URL building and tracking, so origin and destination are not needed here.
        setActive(true);
		HttpRequest.request(url, this);
    }
    
    /**
     * Needs both origin and destination to be set.
     */
    public String toDescriptiveString()
	{
		return "CalcTime: " +DateTimeHelper.getTimeStringHHMMSS(calcTime) + " orig: " + getOrigin().getFullName() + " dest: " + getDestination().getFullName() + " parameters: " + getAdditionalParametersAsString();
	}
    
    /**
     * While active and below the limit, the request is resent with a freshly built URL. Otherwise
     * the abort is passed on to the listener together with the initiator's return code.
     */
    @Override
    public void onAborted (final HttpRequest initiator)
    {
		if (isActive() && retries < 3)
		{
			// From retries = 1, the resend raises it to 2, and onRetry then receives attempt 1 out
			// of 3.
			retries++;
			final String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);
			if (listener instanceof IHttpStateListener)
			{
				((IHttpStateListener)listener).onRetry(initiator, retries - 1, 3);
			}
		}
    	else
    	{
			setReturnCode (initiator.getReturnCode());
			// Stays "unknown" when no response has been handled yet.
			lastServerID = handler != null ? handler.getServerID() : "unknown";
    		if (listener != null)
    			listener.onAborted(this);
    	}
    }

    
    @Override
	public void onContentUpdate (HttpRequest initiator)
	{
	}
    
    @Override
    public void onResponseReceived (final HttpRequest initiator)
    {
        
	  // An answer that arrives after abort is dropped without calling the listener.
	  if (isActive())
	  {
		  // The handler writes parsed trips straight into this.trips.
		  handler = new TripResponseHandler(this.trips, this);
		  handler.setLiveListener(getLiveListener());
    	  

		long ii = System.currentTimeMillis ();

		// The raw bytes are kept for getResponse.
		response = HttpRequest.readStreamToArray (initiator.getInputStream ());
		// A broken answer stops the handler and is reported to the listener as a parse error.
		if (!HttpRequest.parseXmlResponse(response, handler))
		{
			handler.abort();
			setReturnCode(ERROR_PARSING);
			if (listener != null)
				listener.onAborted(this);
		}

		// If parsing was aborted through abort() or failed, the handler is inactive and no result
		// is reported.
		if (handler.isActive())
		{

			long jj = System.currentTimeMillis ();
			Log.v("TripRequest", "Parsing took " + (jj - ii) + "ms.");
		    
			// Only a successful parse updates the server ID.
			lastServerID = handler.getServerID();
			//---- Set Remaining/Missing fields for Trips -------------------
			for (int i = 0; i < this.trips.size(); i++)
			{
				Trip trip = trips.get(i);
				trip.setSessionId(handler.getSessionID());
				trip.setRequestId(handler.getRequestID());
				// Zero-based; the elevation-profile request adds 1 to this index when it builds
				// its command.
				trip.setResultIndex(i);
			}
			
			//--------------------------------------------------------------
			
			setReturnCode (initiator.getReturnCode());
			if (listener != null)
					listener.onResponseReceived(this);
		  }
	   }
    }
}
