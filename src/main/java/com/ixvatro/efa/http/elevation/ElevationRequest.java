/*
 * Builds the GET URL for the elevation profile of one path, sends it, and turns the XML answer
 * into an ElevationData. start builds the URL from the active profile's configuration, marks the
 * request active and passes this object as the listener of the underlying request.
 * onResponseReceived then parses the body into elevationData through a fresh handler and hands
 * this request on to the outer listener, which reads the result with getElevationData. Sizes given
 * to setSize only reach the URL if they are set before start.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

public class ElevationRequest extends HttpGetRequest implements IHttpListener
{
	private final IHttpListener listener;
	private ElevationRequestResponseHandler handler;
	/**
	 * Default image sizes; a negative value set through setSize leaves the matching parameter out
	 * of the URL.
	 */
	private int imageWidth = 345;
	private int imageHeight = 400;
	private int imageWidthScaled = 345;
	private int imageHeightScaled = 42;
	String pathId = "-1";	//-1=invalid
	ElevationData elevationData = new ElevationData();
	
	public ElevationRequest(IHttpListener listener, String pathId)
	{
		this.listener = listener;
		this.pathId = pathId;		
	}
	
	@Override
	public String generateUrl()
	{
		StringBuffer retVal = new StringBuffer();		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
        if (baseUrl == null) baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
        retVal.append(baseUrl);
		// A base URL ending in "=" counts as a complete prefix, so only the pathId and any extra
		// parameters follow it. Otherwise the request path and all query parameters are added,
		// with a slash inserted when the base lacks one; with the default sizes the query carries
		// imageWidth=345, imageHeight=400, imageWidthO=345 and imageHeightO=42 before pathId.
		if (!baseUrl.endsWith("="))
        {
            if (!baseUrl.endsWith("/")) retVal.append("/"); 
		    retVal.append("XML_ELEVATION_REQUEST?");
		    retVal.append("language=" + I18n.usedLanguage+"&");
		    // %3A is the URL-encoded colon, so the server receives ElevationProfile:1.
		    retVal.append("command=ElevationProfile%3A1");
		    retVal.append("&imageFormat=PNG");
		    if (imageWidth >= 0) retVal.append("&imageWidth=").append(imageWidth);
		    if (imageHeight >= 0) retVal.append("&imageHeight=").append(imageHeight);
		    if (imageWidthScaled >= 0) retVal.append("&imageWidthO=").append(imageWidthScaled);
		    if (imageHeightScaled >= 0) retVal.append("&imageHeightO=").append(imageHeightScaled);
		    retVal.append("&addYAxis=1");
		    retVal.append("&pathId=");
        }
		retVal.append(this.pathId);
		// Extra parameters from the configuration are joined with "&" after pathId in both URL
		// forms.
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_AdditionalParameters;
		if (permanentParameters != null)
		{
		    retVal.append("&");
            retVal.append(permanentParameters);
		}
		return retVal.toString();
	}

	/**
	 * Uses the same lookup as generateUrl: the profile's elevation base URL, or its general
	 * BaseUrl when none is configured.
	 */
	@Override
    public String getBaseUrl()
	{
	    final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
	    String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
        if (baseUrl == null) baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
	    return baseUrl;
	}
	
	public ElevationData getElevationData()
	{
		return elevationData;		
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		// Forwards the underlying request rather than this object, unlike the parse-error path in
		// onResponseReceived.
		if (listener != null) this.listener.onAborted(request);
		
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
		
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if (!isActive()) return;	//ignore responses of inactive requests
		// A new handler for each response keeps parse state such as the current element path from
		// carrying over, while results still land in the same elevationData.
		handler = new ElevationRequestResponseHandler(elevationData);
		
		byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
		// Parsing fills elevationData in place through the handler before the listener is told.
		// A broken answer is reported to the listener as a parse error, not as its first part.
		if (!HttpRequest.parseXmlResponse(response, this.handler))
		{
			setReturnCode(ERROR_PARSING);
			if (listener != null) this.listener.onAborted(this);
			return;
		}
		// The underlying return code is copied onto this object only after a successful parse, so
		// the listener can read it from the request it is given.
		setReturnCode(request.getReturnCode());
		
	    if (listener != null) this.listener.onResponseReceived(this);
		
	}
	
	public void setSize(int imageWidth, int imageHeight, int imageWidthScaled, int imageHeightScaled)
	{
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageWidthScaled = imageWidthScaled;
		this.imageHeightScaled = imageHeightScaled;
	}
	
	public void start()
	{
		String url = this.generateUrl();
		// Marked active before sending, because onResponseReceived drops any answer that arrives
		// while the request is inactive.
		setActive(true);
		HttpRequest.request(url, this);
	}
}
