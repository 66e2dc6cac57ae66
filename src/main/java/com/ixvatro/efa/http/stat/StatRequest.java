/*
 * Sends one leg of a trip to the XML_STAT_REQUEST endpoint. generateUrl() builds the query from
 * the session and request IDs, the leg position, its origin, destination, line and operator code,
 * and its start, end and current times. onAborted() re-sends up to three times and reports each
 * retry to the listener if it implements IHttpStateListener. Responses and content updates are
 * forwarded to the listener with the raw HTTP request instead of this object.
 */
package com.ixvatro.efa.http.stat;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.Calendar;

public class StatRequest extends HttpGetRequest implements IHttpListener
{
    private IHttpListener listener = null;
    private int retries = 0;
    
    private PartialTrip partialTrip;
    
    private String sessionId;
    private String requestId;
    /**
     * One-based position of this leg within the trip, as assigned by StatHelper.
     */
    private int pos;
    

    public StatRequest(PartialTrip trip, String sessionId, String requestId, int pos, IHttpListener listener)
    {
    	this.partialTrip = trip;
    	this.sessionId = sessionId;
    	this.requestId = requestId;
    	this.pos = pos;
    	this.listener = listener;
    	
    	this.setBaseUrl(HttpRequest.BASE_URL);
    }

    @Override
    public void onAborted(HttpRequest request)
    {
    	// A retry happens only while the request is active and fewer than three retries have been
    	// made. The state listener gets the number of retries made before this one, with a maximum
    	// of 3.
    	if (isActive() && retries < 3)
    	{
    		retries++;
    		String url = generateUrl();
    		setActive(true);
    		HttpRequest.request(url, this);
    		
    		if (listener instanceof IHttpStateListener)
    		{
    			IHttpStateListener stateListener = (IHttpStateListener)listener;
    			stateListener.onRetry(request, retries-1, 3);
    		}
    	}
    	else
    	{
    		setReturnCode(request.getReturnCode());
    		
    		if (listener != null)
    		{
    			listener.onAborted(this);
    		}
    	}
    }
    
	@Override
	public void onContentUpdate(HttpRequest request)
	{
		listener.onContentUpdate(request);
	}

    @Override
    public void onResponseReceived(HttpRequest request)
    {
    	listener.onResponseReceived(request);
    }
	
    /**
     * Sends a URL that the caller has already built; the no-argument start() builds one with
     * generateUrl().
     */
    public void start(String url)
    {
		setActive(true);
		HttpRequest.request(url, this);
    }

    public void start()
    {
		String url = generateUrl();
		start(url);
    }

    @Override
	public String generateUrl()
    {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_BaseUrl;
		
		if (url == null)
		{
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		
		if (!url.endsWith("/"))
		{
			url += "/";
		}

		url += "XML_STAT_REQUEST?";

	   	url += "command=wStat&pool=ALLJPPAY";
	   	
	   	url += "&seID=" + this.sessionId;
	   	
	   	url += "&";
	   	
	   	url += "reqID=" + this.requestId;
	   	
	   	url += "&clientID=ultraLite&clientIP=&elem=jpUnit";
	   	
	   	url += "&legPos=" + this.pos;

	   	url += "&legFrom=" + URLEncoder.encode(partialTrip.getOrigin().getName());
	   	// Legs whose transport type is 96 or higher send fixed placeholder IDs in place of the
	   	// stop IDs, for both origin and destination.
	   	url += "&legFromID=" + (partialTrip.getMot() < 96 ? partialTrip.getOrigin().getID() : "99999997");
	   	
	   	url += "&legTo=" + URLEncoder.encode(partialTrip.getDestination().getName());
	   	url += "&legToID=" + (partialTrip.getMot() < 96 ? partialTrip.getDestination().getID() : "99999998");
	   	
	   	url += "&legTime=";
	   	url += "&tripTime=";
	   	
	   	url += "&jpUnit=";
	   	
	   	url += "&line=" + URLEncoder.encode(partialTrip.getLine().getName());
	   	
	   	// A leg without an "operatorCode" attribute sends an empty opCode value.
	   	String opCode = partialTrip.getGenericAttributes().get("operatorCode");
	   	
	   	url += "&opCode=" + (opCode != null ? opCode : "");
	   	
	   	url += "&opName=";
	   	url += "&divaCode=";
	   	
	   	Calendar calendar = Calendar.getInstance();
	   	calendar.setTimeInMillis(partialTrip.getDepartureStamp());
	   	
		long year = calendar.get(Calendar.YEAR);
		long month = calendar.get(Calendar.MONTH) + 1;
		long day = calendar.get(Calendar.DAY_OF_MONTH);
		long hr = calendar.get(Calendar.HOUR_OF_DAY);
		long min = calendar.get(Calendar.MINUTE);
		long sec = calendar.get(Calendar.SECOND);
	   	
		// Packs the calendar fields into one yyyyMMddHHmmss number: each factor shifts its field
		// two digits to the left, so month 3, day 7, 09:05:02 fill the digits after the year as
		// 0307090502. Calendar.MONTH is zero-based, hence the +1 above. The double products stay
		// within exact range, so the cast to long loses no digits.
		long startTime = (long) (year * 1e10 + month * 1e8 + day * 1e6 + hr * 1e4 + min * 1e2 + sec);
		
	   	url += "&startTime=" + startTime;

	   	calendar.setTimeInMillis(partialTrip.getArrivalStamp());
	   	
		year = calendar.get(Calendar.YEAR);
		month =calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hr = calendar.get(Calendar.HOUR_OF_DAY);
		min = calendar.get(Calendar.MINUTE);
		sec = calendar.get(Calendar.SECOND);
	   	
		long arrivalTime = (long) (year * 1e10 + month * 1e8 + day * 1e6 + hr * 1e4 + min * 1e2 + sec);
		
	   	url += "&endTime=" + arrivalTime;

	   	url += "&userName=";

	   	// The same packing is applied to the current time, giving cTime.
	   	calendar.setTimeInMillis(DateTimeHelper.now());
	   	
		year = calendar.get(Calendar.YEAR);
		month =calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hr = calendar.get(Calendar.HOUR_OF_DAY);
		min = calendar.get(Calendar.MINUTE);
		sec = calendar.get(Calendar.SECOND);
	   	
		long dateTime = (long) (year * 1e10 + month * 1e8 + day * 1e6 + hr * 1e4 + min * 1e2 + sec);

	   	url += "&cTime=" + dateTime;
	   	
    	String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_AdditionalParameters;
    	
    	if (permanentParameters != null)
    	{
    		// Configured extra parameters are appended exactly as stored, with no "&" added in
    		// front.
    		url += permanentParameters;
    	}

    	return url;
	}
}
