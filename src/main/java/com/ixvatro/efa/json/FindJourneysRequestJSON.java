/*
 * Sends the device's recent positions to a journey-matching service and turns the JSON reply into
 * a map of candidate vehicles keyed by journey identifier. request(List) builds the payload and
 * hands it to request(String), which posts it with this object as its own HTTP listener. The reply
 * arrives in onResponseReceived, which refills the shared lines map under that map's lock and then
 * forwards success or failure to the wrapped listener. Callers read the result through getLines.
 */
package com.ixvatro.efa.json;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.VehicleInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindJourneysRequestJSON extends HttpPostRequest implements IHttpListener {

	private static final long DISCARD_TIME = 240000;
	private static final String LOG_TAG = "FindJourneyRequestJSON";
	
	/**
	 * The map is never reassigned after construction, only cleared and refilled, and each refill
	 * plus the listener callback runs while holding this map's monitor.
	 */
	volatile Map<String, VehicleInfo> lines;
	
	// Random ID assigned to each new request; shown in the log output.
	private int requestID = 0;

	private final IHttpListener listener;

	public FindJourneysRequestJSON(IHttpListener listener) {
		this.lines = new HashMap<String, VehicleInfo>();
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		return AppConfig.getInstance().HERMES_FindJourneysBaseUrl + "/FIND_JOURNEYS";
	}
	
	/**
	 * Returns the live map, not a copy, so a later response clears and refills the same instance
	 * the caller holds.
	 */
	public Map<String, VehicleInfo> getLines(){
		synchronized(lines){
			return lines;
		}
	}

	/**
	 * 
	 * IHttpListener implementation
	 * 
	 */
	@Override
	public void onAborted(HttpRequest request) {
		Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());
		if (listener != null) {
			listener.onAborted(request);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		byte[] buffer = HttpRequest.readStreamToArray(request.getInputStream());
		String json = new String(buffer);
		
		Log.d(LOG_TAG, "requestID " + requestID + " response length: " + json.length());
		// Only short replies are logged in full, so large payloads don't flood the log.
		if(json.length() < 1000){
			Log.d(LOG_TAG, "server's response: " +  json);
		}

		try {
			synchronized(lines){
				// Clearing first means a parse failure partway through leaves only the entries
				// read before the error; a repeated JourneyIdentifier keeps the last one read.
				lines.clear();
				JSONArray jLines = new JSONArray(json);
				for(int i=0;i<jLines.length();i++){
					JSONObject jLine = jLines.getJSONObject(i);
					
					String journeyIdentifier = jLine.getString("JourneyIdentifier");
					String lineDirection = jLine.getString("LineDirection");
					String lineText = jLine.getString("LineText");
					int quality = jLine.getInt("MatchQuality");
					VehicleInfo vehicleInfo = new VehicleInfo(journeyIdentifier, lineDirection, lineText, quality);
					
					lines.put(journeyIdentifier, vehicleInfo);
				}
				Log.d(LOG_TAG, "Number of lines: " + lines.size());
				// The listener is called while the lock is still held, so it can read getLines
				// without another response refilling the map meanwhile.
				if(listener != null){
					listener.onResponseReceived(this);
				}
			}
		} catch (JSONException ex) {
			Log.e(LOG_TAG, ex.getLocalizedMessage());
			ex.printStackTrace();
			
			// Malformed or incomplete JSON is reported as an abort, passing this request rather
			// than the underlying HTTP request.
			if(listener != null){
				listener.onAborted(this);
			}
		}
		
	}
	
	public void request(List<Odv> currentOdvs) {
		try {
			JSONObject jData = new JSONObject();
			
			JSONArray jCoordinates = new JSONArray();
			jData.put("Coordinates", jCoordinates);
			
			JSONArray jDataTimestamps = new JSONArray();
			jData.put("DataTimestamps", jDataTimestamps);
			
			jData.put("MapName", "MVTT");
			String requestTimestamp = DateTimeHelper.jsonDate(System.currentTimeMillis(), false);
			jData.put(
				"RequestTimestamp",
				requestTimestamp);
			
			
			// The list is walked from its end, so for odvs [A, B, C] Coordinates becomes
			// [[Cx,Cy],[Bx,By],[Ax,Ay]]. DataTimestamps is filled in the same order, so each index
			// pairs a position with its time. An empty list sends two empty arrays.
			for(int i=currentOdvs.size()-1;i>=0;i--) {
				Odv odv = currentOdvs.get(i);
				JSONArray jCoordinate = new JSONArray();
				jCoordinate.put(odv.getCoordX());
				jCoordinate.put(odv.getCoordY());
				jCoordinates.put(jCoordinate);
				
				// A realTime of -1 is treated as having no real-time value, and the current clock
				// is sent instead.
				if(odv.getRealTime() == -1){
					jDataTimestamps.put(DateTimeHelper.jsonDate(System.currentTimeMillis(), false));
				} else {
					jDataTimestamps.put(DateTimeHelper.jsonDate(odv.getRealTime(), false));
				}
			}
			
			String sData = jData.toString();
			Log.d(LOG_TAG, "payload: " + sData);
			this.request(jData.toString());

		} catch (JSONException ex) {
			Log.e(LOG_TAG, ex.getLocalizedMessage());
			ex.printStackTrace();
		} 
	}
	
	public void request(String data) {
		synchronized(FindJourneysRequestJSON.class){
			// Yields a value from 0 to 99, so ids can repeat and serve only to match log lines.
			requestID = new Random().nextInt(100);
		}
		Log.d(LOG_TAG, "requesting data... requestID: " + requestID);
		// Passing this as listener routes the reply back into onResponseReceived above.
		HttpPostRequest.request(generateUrl(), data.getBytes(), this);
	}
}
