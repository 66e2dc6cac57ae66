/*
 * Reports each leg of a trip to the statistics service. The constructor creates one StatRequest
 * per partial trip, numbering the legs from 1, and startStatReuqests() sends them all at once.
 * Aborts and content updates are ignored, and the first successful response from any leg marks the
 * trip with the generic attribute "stat_requests_sent".
 */
package com.ixvatro.efa.http.stat;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;

public class StatHelper implements IHttpListener
{
	private Trip trip;
	private ArrayList<StatRequest> statRequests = new ArrayList<StatRequest>();
	
	public StatHelper(Trip trip)
	{
		this.trip = trip;
		
		for (PartialTrip pt : this.trip.getPartialTrips())
		{
			statRequests.add(new StatRequest(pt, trip.getSessionId(), trip.getRequestId(), this.trip.getPartialTrips().indexOf(pt)+1, this));
		}
	}
	
	public void startStatReuqests()
	{
		for (StatRequest request : statRequests)
		{
			request.start();
		}
	}
	
	@Override
	public void onAborted(HttpRequest request)
	{
		
	}
	
	@Override
	public void onContentUpdate(HttpRequest request)
	{
		
	}
	
	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if (!trip.getGenericAttributes().containsKey("stat_requests_sent"))
		{
			trip.getGenericAttributes().put("stat_requests_sent", "TRUE");
		}
	}
}
