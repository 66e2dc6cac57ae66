/*
 * Fetches the list of available tickets with an HTTP GET and hands the raw response text to a
 * listener. The constructor fixes the URL from app config plus an optional kvpid parameter and
 * turns retries off; start() then sends the request with this object as the callback. Completion
 * and abort callbacks from the underlying request are passed on to the caller's listener with this
 * object as the source, so the listener reads the text through getRawResponse(). The class does no
 * parsing itself; it only holds the tickets list and handler for their accessors.
 */
package com.ixvatro.efa.http.ticketing;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;
import java.util.List;

public class AvailableTicketsRequest extends HttpGetRequest implements IHttpListener
{
	private String rawResponse;

	private List<Ticket> tickets = new ArrayList<Ticket>();

	private AvailableTicketsResponseHandler handler;

	private IHttpListener listener = null;

	public AvailableTicketsRequest( IHttpListener listener, String kvpid )
	{
		this.listener = listener;
		// With zero retries, a single abort goes straight to the listener.
		super.setMaxRetries( 0 );
		String baseUrl = AppConfig.getInstance().MobileTicketingServiceBaseUrl;
		// The kvpid is joined with "&", so the configured base URL must already carry a query
		// string.
		if ( kvpid != null && kvpid.length() > 0 )
			baseUrl += "&kvpid=" + kvpid;
		setBaseUrl( baseUrl );
	}

	/**
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler( AvailableTicketsResponseHandler handler )
	{
		this.handler = handler;
	}

	/**
	 * @return the handler
	 */
	public AvailableTicketsResponseHandler getHandler()
	{
		return handler;
	}

	/**
	 * @param tickets
	 *            the tickets to set
	 */
	public void setTickets( List<Ticket> tickets )
	{
		this.tickets = tickets;
	}

	/**
	 * @return the tickets
	 */
	public List<Ticket> getTickets()
	{
		return tickets;
	}

	public void start()
	{
		String url = generateUrl();
		// Only one trailing slash is dropped, so "a/b/" becomes "a/b".
		if ( url.endsWith( "/" ) )
			url = url.substring( 0, url.length() - 1 );
		this.setActive( true );

		HttpRequest.request( url, this );
	}

	@Override
	public void onAborted( HttpRequest request )
	{
		this.setReturnCode( request.getReturnCode() );
		if ( this.listener != null )
			this.listener.onAborted( this );
	}

	@Override
	public void onContentUpdate( HttpRequest request )
	{

	}

	@Override
	public void onResponseReceived( HttpRequest request )
	{
		// Errors thrown while reading the body or inside the listener's own callback are logged
		// here and not rethrown.
		try
		{
			this.rawResponse = request.getResponseAsString();
			// Report the received response to the listener
			if ( this.listener != null )
				listener.onResponseReceived( this );
		}
		catch ( Exception e )
		{
			MDVLogger.e( "AvailableTicketsRequest", e.getLocalizedMessage(), e );
		}
	}

	public String getRawResponse()
	{
		return this.rawResponse;
	}
}
