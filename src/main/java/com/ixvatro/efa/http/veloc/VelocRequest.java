/*
 * Fetches vehicle positions from the active EFA configuration's VELOC endpoint and turns the JSON
 * reply into Veloc objects. A request targets either one line, taken directly or from a partial
 * trip, or a filtered set by minimum delay, mode codes and bounding box. start() builds the URL
 * and sends it with this object as the HTTP listener. onResponseReceived fills pVehicles and then
 * notifies pListener. onAborted retries up to three times while active before passing the abort
 * on.
 */
package com.ixvatro.efa.http.veloc;

import android.graphics.Point;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class VelocRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	private Line pRequestLine;
	private PartialTrip pRequestPartialTrip;
	/**
	 * Counts re-requests made from onAborted, capped at 3.
	 */
	private int pRetryCount = 0;
	private int pDelaySeconds = 0;
	private HashSet<Integer> pFilteringMotCodes;
	private final IHttpListener pListener;
	private Point pMinPoint;
	private Point pMaxPoint;
	/**
	 * Each parsed response appends to this list; getVehicles hands out the live list itself.
	 */
	private ArrayList<Veloc> pVehicles = new ArrayList<>();

	/**
	 * Line request: the URL carries only a LineID.
	 */
	public VelocRequest(Line line, IHttpListener listener) {
		super(null);
		pRequestLine = line;
		pListener = listener;
	}

	/**
	 * Filter request with no bounding box; a delay of 0 leaves out MinDelaySeconds.
	 */
	public VelocRequest(int delaySeconds, HashSet<Integer> filteringMotCodes, IHttpListener listener) {
		super(null);
		pDelaySeconds = delaySeconds;
		pFilteringMotCodes = filteringMotCodes;
		pListener = listener;
	}

	/**
	 * The line is taken from the partial trip, which getPartialTrip keeps for callers.
	 */
	public VelocRequest(PartialTrip partialTrip, IHttpListener listener) {
		super(null);
		pRequestPartialTrip = partialTrip;
		pRequestLine = partialTrip.getLine();
		pListener = listener;
	}

	public VelocRequest(int delaySeconds, HashSet<Integer> filteringMotCodes, Point minPoint, Point maxPoint, IHttpListener listener) {
		super(null);
		pDelaySeconds = delaySeconds;
		pFilteringMotCodes = filteringMotCodes;
		pListener = listener;
		pMinPoint = minPoint;
		pMaxPoint = maxPoint;
	}

	@Override
	public String generateUrl() {
		// Uses the config of the active EFA profile; the VELOC-specific base URL falls back to the
		// general BaseUrl when null.
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).VelocRequest_BaseUrl;
		if (url==null) url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;

		if (!url.endsWith("/")) url+="/";

		url += "VELOC?";

		// When a line is set, the delay, mode and box filters are ignored.
		if (pRequestLine!=null) {
			String locationNetworkId = pRequestLine.getNet();
			String locationId = pRequestLine.getId();
			String direction = pRequestLine.getDirection();
			String project = pRequestLine.getProject();
			String branch = pRequestLine.getBranch();
			// For project "p", net "n", branch "b", id "12" and direction "H" this appends
			// "LineID=p-n-b12-H-". Branch and id have no separator between them. Spaces anywhere
			// in the URL so far become %20.
			url +="LineID=" + project + "-" + locationNetworkId + "-" + branch + locationId + "-" + direction + "-";
			url = url.replace(" ", "%20");
			url +="&";
		} else {

			if (pDelaySeconds!=0) {
				url += "MinDelaySeconds=" + pDelaySeconds ;
				url +="&";
			}
			if ((pFilteringMotCodes!=null) && (pFilteringMotCodes.size()>0)) {
				String codes = "";
				for (Integer code : pFilteringMotCodes) {
					codes += code;
					codes += ",";
				}
				// Drops the trailing comma, so codes {1,5} give "ModCode=1,5" in HashSet iteration
				// order.
				codes = codes.substring(0,codes.length()-1);
				url += "ModCode=" + codes;
				url +="&";
			}

			// The box is sent only when both corners are set.
			if ((pMinPoint!=null) && (pMaxPoint!=null)) {
				url +="MinX=" + pMinPoint.x;
				url +="&";
				url +="MinY=" + pMinPoint.y;
				url +="&";
				url +="MaxX=" + pMaxPoint.x;
				url +="&";
				url +="MaxY=" + pMaxPoint.y;
				url +="&";
			}
		}

		String additionalParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).VelocRequest_AdditionalParameters;
		// Extra parameters are appended raw after the trailing '&' that each block leaves.
		if (additionalParameters!=null) url+=additionalParameters;
		return url;
	}

	public Line getLine() {
		return pRequestLine;
	}

	public PartialTrip getPartialTrip() {
		return pRequestPartialTrip;
	}

	public ArrayList<Veloc> getVehicles() {
		synchronized (pVehicles) {
			return pVehicles;
		}
	}

	/**
	 * Builds a new list under the lock, holding only vehicles flagged with realtime data.
	 */
	public ArrayList<Veloc> getVehiclesWithRealtime() {
		synchronized (pVehicles) {
			ArrayList<Veloc> vehiclesWithRealtime = new ArrayList<> ();
			for (Veloc vel : pVehicles) {
				if (vel.isRealtimeAvailable()) vehiclesWithRealtime.add(vel);
			}
			return vehiclesWithRealtime;
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Up to three retries after the first attempt. setActive(true) is called before
		// re-requesting with a freshly built URL. Once retries run out, the return code is copied
		// and the outer listener gets this request, not the inner one.
		if (isActive() && pRetryCount < 3) { //retry
			pRetryCount++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);
		} else {
			setReturnCode(request.getReturnCode());
			if (pListener!=null) pListener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object messageData) {
		if (pListener!=null) pListener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {

		try {
		// The whole body is read and expected to be a JSON array of vehicle objects.
		String json = new String(readStreamToArray(request.getInputStream()));

		JsonElement jElement = new JsonParser().parse(json);
		JsonArray jArray = jElement.getAsJsonArray();
		Iterator<JsonElement> iterator = jArray.iterator();
		while(iterator.hasNext()){
			Veloc velocItem = new Veloc();
			JsonElement je = iterator.next();
			JsonObject jVeloc = je.getAsJsonObject();

			String currentStop = jVeloc.get("CurrentStop").getAsString();
			// Only the part before the first '#' is kept as the stop ID.
			String[] splitStr = currentStop.split("#");
			Odv currentStopOdv =new Odv();
			currentStopOdv.setID(splitStr[0]);
			velocItem.setCurrentStop(currentStopOdv);

			currentStop = jVeloc.get("NextStop").getAsString();
			splitStr = currentStop.split("#");
			Odv nextStopOdv =new Odv();
			nextStopOdv.setID(splitStr[0]);
			velocItem.setNextStop(nextStopOdv);

			Odv currentLocationOdv =new Odv();
			// Commas become dots so "48,13" parses as 48.13. Latitude goes to Y and longitude to
			// X.
			double latitude = Double.parseDouble(jVeloc.get("Latitude").getAsString().replace(",", "."));
			currentLocationOdv.setCoordY(latitude);
			double Longitude = Double.parseDouble(jVeloc.get("Longitude").getAsString().replace(",", "."));
			currentLocationOdv.setCoordX(Longitude);
			velocItem.setCurrentLocation(currentLocationOdv);

			// The previous location is set only when both "before" values are non-null.
			if (!jVeloc.get("LatitudeBefore").isJsonNull() && !jVeloc.get("LongitudeBefore").isJsonNull()) {
				Odv previousLocationOdv =new Odv();
				latitude = Double.parseDouble(jVeloc.get("LatitudeBefore").getAsString().replace(",", "."));
				previousLocationOdv.setCoordY(latitude);
				Longitude = Double.parseDouble(jVeloc.get("LongitudeBefore").getAsString().replace(",", "."));
				previousLocationOdv.setCoordX(Longitude);
				velocItem.setPreviousLocation(previousLocationOdv);
			}

			if (jVeloc.get("IsAtStop")!=null) velocItem.setAtStop(jVeloc.get("IsAtStop").getAsBoolean());

			// Realtime is true only when the value equals 1.
			if (jVeloc.get("RealtimeAvailable")!=null) velocItem.setRealtimeAvailable(jVeloc.get("RealtimeAvailable").getAsInt()==1);
			velocItem.setId(jVeloc.get("ID").getAsString());

			velocItem.setTripCode(jVeloc.get("JourneyIdentifier").getAsString());
			if (jVeloc.get("DirectionText")!=null) velocItem.setDirectionText(jVeloc.get("DirectionText").getAsString());
			if (!jVeloc.get("LineText").isJsonNull()) velocItem.setLineText(jVeloc.get("LineText").getAsString());

			velocItem.setMot(jVeloc.get("ModCode").getAsInt());
			velocItem.setDelay(jVeloc.get("Delay").getAsInt());

			pVehicles.add(velocItem);
		}
		} catch (RuntimeException e) {
			if (pListener!=null) pListener.onAborted(this);
			return;
		}


		if (pListener!=null) pListener.onResponseReceived(this);
	}

	public void start() {
		String url = generateUrl();
		HttpRequest.request(url, this);
	}

}
