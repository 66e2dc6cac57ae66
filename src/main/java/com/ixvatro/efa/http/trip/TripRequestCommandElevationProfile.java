/*
 * Asks an EFA server for the elevation profile of one trip alternative from an earlier trip
 * calculation, which is identified by session ID, request ID and a zero-based index. The URL
 * carries image sizes and any extra parameters. The answer is parsed by an
 * ElevationRequestResponseHandler into the held ElevationData, and the inherited listener is then
 * told about success or a parse error.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;

import org.xml.sax.helpers.DefaultHandler;

/**
 * HTTPRequest to retrieve the elevation data for one Trip from an EFA Server.
 * 
 * The data are then stored in the given ElevationData.
 *
 */
public class TripRequestCommandElevationProfile extends TripRequest
{

	/**
	 * A negative size leaves its URL parameter out; setSize replaces all four values at once.
	 */
	private int imageWidth = 345;
	private int imageHeight = 400;
	private int imageWidthScaled = 345;
	private int imageHeightScaled = 42;
	/**
	 * The parse handler fills this object; getElevationData returns the same instance.
	 */
	private ElevationData elevationData = new ElevationData();
	private final String sessionId;
	private final String requestId;
	private final int index;

	/**
	 * The implicit superclass constructor sets the base URL; the listener has to be set through
	 * setListener, or results go unreported.
	 */
	public TripRequestCommandElevationProfile (final String sessionId, final String requestId, final int index)
	{
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.index = index;
	}
	
	@Override
	public String generateUrl ()
	{
		final StringBuilder url = new StringBuilder();
		url.append(getBaseUrl());
        if (!getBaseUrl().endsWith("/"))
        	url.append("/");
		// Session and request ID have to come from the trip calculation that produced the trip.
		url.append("XML_TRIP_REQUEST2?").append("sessionID=").append(sessionId).append("&requestID=").append(requestId);

        //index starts at 0, but trip alternatives are numbered from 1.
		url.append("&command=ElevationMultiTripProfile%3A").append(index+1).append("&imageFormat=PNG");


		// For example, setSize(345, 400, -1, 42) drops only imageWidth0.
		if (imageWidth >= 0)
			url.append("&imageWidth=").append(imageWidth);
		if (imageHeight >= 0)
			url.append("&imageHeight=").append(imageHeight);
		if (imageWidthScaled >= 0)
			url.append("&imageWidth0=").append(imageWidthScaled);
		if (imageHeightScaled >= 0)
			url.append("&imageHeight0=").append(imageHeightScaled);
		url.append("&addYAxis=1");
		
		// === set all additional parameters ===========
        String tripTimeParameters = generateAdditionalParameterString();
        // Unlike the trip query, no useRealtime flag is added here.
        if (tripTimeParameters !=null && tripTimeParameters.length() > 0 )
        {
    		url.append("&");
        	url.append(tripTimeParameters);
        }
        
        if(getPermanentAdditionalParameterString() != null)
        {
     	   url.append("&");
     	   url.append(getPermanentAdditionalParameterString());
        }
		return url.toString();
	}


	
	public ElevationData getElevationData ()
	{
		return elevationData;
	}


	@Override
	public void onResponseReceived (final HttpRequest initiator)
	{
		// The handler is created per response and writes into the current elevationData.
		DefaultHandler handler = new ElevationRequestResponseHandler(elevationData);
		byte[] response = HttpRequest.readStreamToArray (initiator.getInputStream ());
		// A broken answer is reported to the listener as a parse error, not as its first part.
		if (!HttpRequest.parseXmlResponse(response, handler))
		{
			setReturnCode(ERROR_PARSING);
			if (getListener() != null)
				getListener().onAborted(this);
			return;
		}
		// Runs only after a successful parse; unlike the parent class, there is no active check
		// first.
		setReturnCode (initiator.getReturnCode());
		if (getListener() != null)
			getListener().onResponseReceived(this);
	}
	
	/**
	 * Must be called before the response arrives to take effect for it.
	 */
	public void setElevationData (final ElevationData elevationData)
	{
		this.elevationData = elevationData;
	}
	
	public void setSize (final int imageWidth, final int imageHeight, final int imageWidthScaled, final int imageHeightScaled)
	{
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageWidthScaled = imageWidthScaled;
		this.imageHeightScaled = imageHeightScaled;
	}
	
	/**
	 * Skips the parent's tracking, so no origin or destination is needed.
	 */
	@Override
	public void start ()
	{
		final String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, this);
	}

}
