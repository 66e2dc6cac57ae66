/*
 * Builds and sends a GET for the line list of the active EFA profile, optionally filtered by a
 * line name. start builds the URL with generateUrl and sends the request with this object as its
 * listener. When the response arrives, ROPResponseHandler fills linesArray, which getLines
 * exposes. The outer listener then hears of success, a parse error or an abort. Aborts are re-sent
 * up to three times while the request is active.
 */
package com.ixvatro.efa.http.rop;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class ROPRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * Never reset, so each instance re-sends at most three times in total.
	 */
	private int retries = 0;
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private final IHttpListener listener;
	private String searchText;
	
	public ROPRequest(String lineText, IHttpListener listener)
	{
		super(null);
		
		this.searchText = lineText;
		this.listener = listener;
	}

	
	@Override
	public String generateUrl()
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String url =null;
		// The ROP-specific base URL takes precedence; the profile's general BaseUrl is the
		// fallback.
		String urlEnding = AppConfig.getInstance().EfaConfigs.get(efaKey).ROPRequest_BaseUrl;
		if (urlEnding == null) {
			urlEnding = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		url = urlEnding;

        // Ensures exactly one separator before the endpoint name appended next.
        if (!url.endsWith("/"))
			url += "/";
		
		url += "XML_ROP_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "lineReqType=ROP";
		url += "&";
		url += "mode=line";
		url += "&";
		
		if (AppConfig.getInstance().ROPRequest_MergeSupplement)
		{
			url += "mergeSup=0";
			url += "&";
		}
		if ( searchText != null && !"".equals(searchText))
		{
			
			url += "lineName=" + searchText ;
			// Spaces anywhere in the URL built so far become %20; other characters of the search
			// text are appended unchanged.
			url = url.replace(" ", "%20");
			url += "&";
		}
		// Extra parameters are appended verbatim after the trailing '&' left by the previous
		// parameter.
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).ROPRequest_AdditionalParameters;
		if (permanentParameters != null) {
			url += permanentParameters;
		}

		return url;
	}

	public ArrayList<Line> getLines() 
	{
		// Returns the same list the response handler fills, not a copy.
		synchronized (linesArray) {
			return linesArray;
		}
	}

	@Override
	public void onAborted(HttpRequest runner) {
		// E.g. with retries at 2 a third re-send happens and retries becomes 3; the next abort
		// goes to the listener with the failed runner's return code.
		if (isActive() && retries < 3)
		{
			retries++;
			String url = generateUrl();
			setActive(true);
			request(url, this);
		} else		
		{
			setReturnCode(runner.getReturnCode());
			
			if (this.listener != null)
				this.listener.onAborted(this);
		}
	}

	
	@Override
	public void onContentUpdate(HttpRequest runner) {		
		
	}


	@Override
	public void onResponseReceived(HttpRequest runner) {
		// Cleared first so each response replaces the previous lines instead of adding to them.
		linesArray.clear();
		ROPResponseHandler handler = new ROPResponseHandler(linesArray);
		byte[] b = readStreamToArray(runner.getInputStream());
		// A broken answer is reported to the listener as a parse error, not as its first lines.
		if (!parseXmlResponse(b, handler))
		{
			setReturnCode(ERROR_PARSING);
			if (this.listener != null)
				this.listener.onAborted(this);
			return;
		}
		
		if (this.listener != null)
			this.listener.onResponseReceived(this);

	}


	@Override
	public void onContentUpdate(Object subject, Object content) {
		if (this.listener != null)
			this.listener.onContentUpdate(this);
	}

	
	public void start()
	{
		String  url = generateUrl();
		request(url, this);
	}
}
