/*
 * Loads the timed stop sequence of one partial trip and then enriches it with data from the trip's
 * line. start sends a trip-stop-times request. On its reply, onResponseReceived parses the stopSeq
 * array into stopSequence and starts a one-direction LineStopsRequest for the trip's line, with
 * this object as its listener. When that second reply arrives, the means of transport, serving
 * lines and tariff zones of the line's stops are copied onto the matching trip stops by stop ID,
 * and only then is the outer listener told about the response.
 */
package com.ixvatro.efa.http.linestop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineTripStopsRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	
	private int retries = 0;
	private PartialTrip partialTrip = null;
	private Odv stop = null;
	private final ArrayList<Odv> stopSequence = new ArrayList<Odv>();
	private final IHttpListener listener;
	
	public LineTripStopsRequest(PartialTrip pt, Odv firstStop, IHttpListener listener) {
		super(null);
		this.partialTrip = pt;
		this.stop = firstStop;
		this.listener = listener;
	}
	
	@Override
	public String generateUrl() {
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).LineTripStopsRequest_BaseUrl;
		
		if (url == null)
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		
		if (!url.endsWith("/"))
			url += "/";
		
		url += "XML_TRIPSTOPTIMES_REQUEST?";
		
		// date
		long date = this.partialTrip.getDepartureStamp();
		// Date and time are sent only for a positive departure stamp. Otherwise the server uses
		// its own default.
		if (date > 0 ){
			url += "date=" + DateTimeHelper.getDateAsInt(date);
			url += "&";
			url += "time=" + DateTimeHelper.getTimeAsInt(date);
			url += "&";
		}
		
		// line
		Line l = this.partialTrip.getLine();
		if (l != null){
			String lineId = l.getEfaLineID();
			
			lineId = lineId.replace(" ", "%20");
			
			url += "line="+lineId;
			url += "&";
		}
		
		// stopID
		if (this.stop != null && this.stop.getType().equals(Odv.TYPE_ODV_STOP)){
			url += "stopID=" + this.stop.getID();
			url += "&";
		}
		
		// add static parameters
		url += "tStOTType=all&";
		url += "useRealtime=1&";
		// The trip code and line identify the concrete trip run whose stop times are requested.
		url += "tripCode="+partialTrip.getTripCode();
		url += "&";

		url += "coordListOutputFormat=STRING";
		url += "&";
		url += "outputFormat=JSON";
		url += "&";

		String additionalUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).LineTripStopsRequest_AdditionalParameters;
		
		if (additionalUrl != null)
			url += additionalUrl;
		
		return url;
	}
	
	public ArrayList<Odv> getStopSequence() {
		return stopSequence;
	}
	
	private void notifyListener() {
		if (this.listener != null){
			this.listener.onResponseReceived(this);
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		// The retry logic is the same as in LineStopsRequest. An abort passed on by the chained
		// LineStopsRequest after its own retries also arrives here and goes through the same
		// branch, which re-sends this object's trip-stops URL.
		if (this.isActive() && this.retries < 3) {
			this.retries++;
			String url = this.generateUrl();
			this.setActive(true);
			HttpRequest.request(url, this);
		}
		else {
			this.setReturnCode(request.getReturnCode());
			if (this.listener != null) {
				this.listener.onAborted(this);
			}
		}		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
			
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if (this.listener != null)
			this.listener.onContentUpdate(this);		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {

		// Both stages call back into this method. The chained LineStopsRequest is recognized by
		// its type, so the listener is notified only after the second stage. The first stage only
		// parses and starts the second.
		if (request instanceof LineStopsRequest) {
			this.parseLineStopsResponse((LineStopsRequest) request);
			this.notifyListener();
		}
		else {
			
			String dataString = new String(HttpRequest.readStreamToArray(request.getInputStream()));
			this.parseTripStopsResponse(dataString);
			
			// request the line's stops to complete the stop sequence
			LineStopsRequest lsr = new LineStopsRequest(this.partialTrip.getLine(), true, this);
			lsr.start();
		}
	}

	private void parseLineStopsResponse(LineStopsRequest request) {
		
		// Entry 0 holds the line that was passed to LineStopsRequest, and its stop sequence comes
		// from that reply.
		Line line = request.getLines().get(0);
		ArrayList<Odv> allLineStops = line.getLineStopSequence().getStops();
		
		for (Odv stop: this.stopSequence){
			for (Odv s: allLineStops){
				
				// Stops are matched by ID, and only the first matching line stop is merged. Trip
				// stops with no match keep only the data from the trip reply.
				if (stop.getID().equals(s.getID())){
					
					stop.getAvailableMots().addAll(s.getAvailableMots());
					stop.getServingLines().addAll(s.getServingLines());
					stop.getTariffZones().addAll(s.getTariffZones());
					break;
				}
			}
		}
	}
	
	private void parseTripStopsResponse(String response) {
		
		// Clearing first means a repeated reply replaces the sequence rather than appending to it.
		this.stopSequence.clear();
		JsonElement jElement = new JsonParser().parse(response);
		JsonObject jObject = jElement.getAsJsonObject();
		JsonArray stopSeq = jObject.getAsJsonArray("stopSeq");
		
		for (JsonElement stopElem: stopSeq) {
			
			JsonObject stopObj = stopElem.getAsJsonObject();
			Odv stop = new Odv();
			if (stopObj.get("name") != null)
				stop.setName(stopObj.get("name").getAsString());
			
			// When present, "nameWO" overrides "name". Likewise, the "platform" field in "ref"
			// overrides "platformName".
			if (stopObj.get("nameWO") != null)
				stop.setName(stopObj.get("nameWO").getAsString());
			
			if (stopObj.get("place") != null)
				stop.setPlaceName(stopObj.get("place").getAsString());
			
			if (stopObj.get("omc") != null)
				stop.setOmc(stopObj.get("omc").getAsInt());
			
			if (stopObj.get("placeID") != null)
				stop.setPlaceID(stopObj.get("placeID").getAsInt());
			
			if (stopObj.get("platformName") != null)
				stop.setPlatformString(stopObj.get("platformName").getAsString());
			
			if (stopObj.get("desc") != null)
				stop.setDescription(stopObj.get("desc").getAsString());
			
			JsonElement refElem = stopObj.get("ref");
			// Every stopSeq entry must have a "ref" object. Without one, parsing throws.
			JsonObject refObj = refElem.getAsJsonObject();
			
			if (refObj.get("id") != null)
				stop.setID(refObj.get("id").getAsString());
			
			if (refObj.get("platform") != null)
				stop.setPlatformString(refObj.get("platform").getAsString());
			
			if (refObj.get("coords") != null){
				String[] coords = refObj.get("coords").getAsString().split(",");
				// Coordinates that do not split into exactly two parts are ignored.
				if (coords.length == 2){
					stop.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
				}
			}
			
			if (refObj.get("arrDateTime") != null){
				
				String s = refObj.get("arrDateTime").getAsString();
				// Arrival stamps use the pattern "yyyyMMdd HH:mm". Without "arrDateTime", the
				// planned time stays at the Odv's default.
				long dt = DateTimeHelper.parseDate(s, "yyyyMMdd HH:mm");
				stop.setPlannedTime(dt);
			}
			
			int delay = 0;
			
			if (refObj.get("arrDelay") != null){
				
				String s = refObj.get("arrDelay").getAsString();
				delay = Integer.parseInt(s);
			}
			
			// Real time is set whenever arrDelay is given. The delay is in minutes: for example, 3
			// adds 180000 ms to the planned time.
			if (refObj.get("arrDelay") != null){
				
				stop.setRealTime(stop.getPlannedTime() + delay * 60 * 1000);
			}
			
			this.stopSequence.add(stop);
		}	
	}	

	public void start() {
		String url = generateUrl();
		HttpRequest.request(url, this);
	}
}
