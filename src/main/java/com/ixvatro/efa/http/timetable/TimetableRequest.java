/*
 * Asks the timetable service, through an XML_TTB_REQUEST, for the timing points of one line, then
 * turns the answer into a link to the timetable file. setLine must come before start(), because
 * generateUrl() reads the line's ID. The response is read fully, parsed by a
 * TimetableResponseHandler, and if the handler found a file path, that path is joined to the
 * configured base URL and the listener is told of success. An abort is retried up to three times
 * while the request is still active, and abort() stops both the HTTP request and any parse in
 * progress.
 */
package com.ixvatro.efa.http.timetable;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

public class TimetableRequest extends HttpGetRequest implements IHttpListener
{

	private IHttpListener listener = null;

	private TimetableResponseHandler handler;

	private Line line;

	private String timetableLink;

	private String cookie;
	
	/**
	 * Counts the requests sent again after aborts; it is never reset, so an instance gets three
	 * retries in total.
	 */
	private int retries=0;
	
	private byte[] response;

	public TimetableRequest( IHttpListener listener )
	{
		this.listener = listener;
	}

	@Override
	public void abort()
	{
		super.abort();
		if ( this.handler != null )
			this.handler.abort();
	}

	/**
	 * Joins with exactly one slash: base "a/b" and path "/c" give "a/b/c". The timetable base URL
	 * is used if set, otherwise the general base URL.
	 */
	private String buildTimetableLink( String timetableQueryLink )
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get( efaKey ).TimeTableRequest_BaseUrl;
		if ( baseUrl == null )
			baseUrl = AppConfig.getInstance().EfaConfigs.get( efaKey ).BaseUrl;

		if ( !baseUrl.endsWith( "/" ) )
			baseUrl += "/";
		
		if(timetableQueryLink.startsWith("/"))
			timetableQueryLink=timetableQueryLink.substring(1);
		
		return baseUrl + timetableQueryLink;
	}
	
	@Override
	public String generateUrl()
	{
		// Builds an XML_TTB_REQUEST for the timing points of the current line
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get( efaKey ).TimeTableRequest_BaseUrl;
		if ( baseUrl == null )
			baseUrl = AppConfig.getInstance().EfaConfigs.get( efaKey ).BaseUrl;
		
		if ( !baseUrl.endsWith( "/" ) )
			baseUrl += "/";
		
		String url = baseUrl + "XML_TTB_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "command=direct";
		url += "&";
		
		// Spaces become '+' and one leading colon is dropped, e.g. ":ab c" becomes "ab+c".
		String id = line.getEfaLineID();

		id=id.replace( " ", "+" );
		if(':'==id.charAt( 0 ))
			id=id.substring( 1 );
		
		url+="line="+id;
		url += "&";
		url += "outputFormat=1";
		url += "&";		
		url += "contentFilter=TimingPoints";
		// Extra configured parameters are appended as given, after one "&".
		if ( AppConfig.getInstance().EfaConfigs.get( efaKey ).TimeTableRequest_AdditionalParameters != null )
			url += "&" + AppConfig.getInstance().EfaConfigs.get( efaKey ).TimeTableRequest_AdditionalParameters;

		return url;
	}

	public String getCookie()
	{
		return this.cookie;
	}

	public Line getLine()
	{
		return line;
	}

	public  String getTimetableLink()
	{
		// One trailing "&" is trimmed and the trimmed value is stored back, e.g. "a?x=1&" becomes
		// "a?x=1".
		if ( timetableLink.endsWith( "&" ) )
			timetableLink = timetableLink.substring( 0, timetableLink.length() - 1 );
		return timetableLink;
	}

	@Override
	public void onAborted( HttpRequest request )
	{
		// First abort: retries becomes 1 and onRetry gets attempt index 0 of 3. Once three retries
		// have been used, the next abort takes the else branch and reports the return code.
		if ( isActive() && this.retries<3 )
		{
			retries++;
			// Die Verbindung war unterbrochen worden. Verbindungsaufbau wird wiederholt.
			String url = this.generateUrl();
			
			this.setActive( true );
			HttpRequest.request( url, this );
			if ( this.listener instanceof IHttpStateListener )
				((IHttpStateListener)this.listener).onRetry( request, this.retries - 1, 3 );
		}
		else
		{
			this.setReturnCode( request.getReturnCode() );
			if ( this.listener != null )
				this.listener.onAborted( this );
		}
	}

	@Override
	public void onContentUpdate( HttpRequest request )
	{

	}

	@Override
	public void onResponseReceived( HttpRequest request )
	{
		// A response that arrives after the request was made inactive is ignored.
		if ( this.isActive() )
		{
			this.cookie = request.getConnectionHeader( "Set-Cookie" );

			this.handler = new TimetableResponseHandler();
			long begin=System.currentTimeMillis();
			this.response = HttpRequest.readStreamToArray( request.getInputStream() );
			// A broken answer stops the handler and is reported to the listener as a parse error.
			if ( !HttpRequest.parseXmlResponse( this.response, this.handler ) )
			{
				this.handler.abort();
				this.setReturnCode( ERROR_PARSING );
				if ( this.listener != null )
					this.listener.onAborted( this );
			}
			// abort() during parsing or a broken answer stops the handler, so no result is reported.
			if ( this.handler.isActive() )
			{
				Log.v("TimetableRequest", "Parsing took "+((System.currentTimeMillis()-begin))+"ms.");
				this.setReturnCode( request.getReturnCode() );
				if ( this.listener != null )
				{
					String fileURL = this.handler.getFileURL();
					// An answer with no file path is reported as an abort, with the request's
					// return code already set.
					if ( fileURL == null )
					{
						this.listener.onAborted( this );
						return;
					}
					// The link is built before the listener is called, so getTimetableLink() works
					// inside the callback.
					this.timetableLink = this.buildTimetableLink(fileURL);
					this.listener.onResponseReceived( this );
				}
			}
		}
	}

	public void setLine( Line line )
	{
		this.line = line;
	}

	public void start()
	{
		String url = this.generateUrl();
		this.setActive( true );
		HttpRequest.request( url, this );
	}
}
