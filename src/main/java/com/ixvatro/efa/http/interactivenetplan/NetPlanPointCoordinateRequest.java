/*
 * Downloads the station list for the interactive net plan on a background task and turns each
 * entry into an InteractiveNetplanPoint with an id, a name and an optional outline polygon. A copy
 * of the list is stored in GlobalDataManager under INTERACTIVE_NETPLAN_POINTS. A nested Volley
 * request class parses JSON responses decoded as ISO-8859-1.
 */
package com.ixvatro.efa.http.interactivenetplan;

import android.os.AsyncTask;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;

public class NetPlanPointCoordinateRequest {

	/**
	 * Replaced by a new list on each 200 response and stays null until the first one.
	 */
	ArrayList<InteractiveNetplanPoint> netPlanPoints;

	public void startNetPlanPointCoordinateRequest() {
		// Each call starts a new task, so the HTTP call runs off the calling thread.
		new DownloadNetPlanPoints().execute();

	}

	private class DownloadNetPlanPoints extends
			AsyncTask<Void, Void, ArrayList<InteractiveNetplanPoint>> {

		@Override
		protected ArrayList<InteractiveNetplanPoint> doInBackground(
				Void... params) {
			try {
				String weburl = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_Points_ConfigFile;

				// Create a new HttpClient and GET request
				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpGet httpget = new HttpGet(weburl);
				HttpResponse r_response;
				HttpEntity r_entity;

				// Execute HTTP get Request
				r_response = httpclient.execute(httpget);
				int statusCode = r_response.getStatusLine().getStatusCode();
				// Any other status skips parsing and returns whatever netPlanPoints held before.
				if (HttpURLConnection.HTTP_OK == statusCode) {
					r_entity = r_response.getEntity();
					String responseString = EntityUtils.toString(r_entity,
							"UTF-8");
					JSONObject jsonResponse = new JSONObject(responseString);

					try {
						// Refresh data
						netPlanPoints = new ArrayList<InteractiveNetplanPoint>();

						JSONArray stationsArray = jsonResponse
								.getJSONArray("stations");
						for (int x = 0; x < stationsArray.length(); x++) {

							JSONArray stationsInfoArray = stationsArray
									.getJSONArray(x);
							InteractiveNetplanPoint netplanPoint = new InteractiveNetplanPoint();
							// Each station entry is an array of id, name and a flat coordinate
							// array.
							String string = stationsInfoArray.getString(0);
							netplanPoint.setOdvId(string);
							string = stationsInfoArray.getString(1);
							netplanPoint.setOdvName(string);

							ArrayList<Double> pointsX = new ArrayList<Double>();
							ArrayList<Double> pointsY = new ArrayList<Double>();

							JSONArray coordinateJsonArray = stationsInfoArray
									.getJSONArray(2);
							int length = coordinateJsonArray.length();

							// Even indices are X and odd ones are Y: [10,20,30,40] gives X 10,30
							// and Y 20,40.
							for (int i = 0; i < length; i++) {
								Integer v = coordinateJsonArray.getInt(i);
								if (i % 2 == 0) {
									pointsX.add(v.doubleValue());
								} else {
									pointsY.add(v.doubleValue());
								}
							}

							// Stations without coordinates are kept but get no polygon.
							if (pointsX.size() > 0 && pointsY.size() > 0) {
								MdvPolygon field_polygon = new MdvPolygon(
										pointsX, pointsY, pointsX.size());
								netplanPoint.setPolygon(field_polygon);
							}

							netPlanPoints.add(netplanPoint);
						}

						// Save Points to GlobalDataManager
						GlobalDataManager.getInstance().saveGlobalValue(
								"INTERACTIVE_NETPLAN_POINTS",
								new ArrayList<InteractiveNetplanPoint>(
										netPlanPoints));

					} catch (JSONException ex) {
						// A malformed station stops the loop before the save, so the partly filled
						// list is returned but not stored.
						ex.printStackTrace();
					}
				}
			} catch (DOMException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				// Network failures and an unparsable top-level body end up here and empty the list
				// if one exists, so the task returns an empty list rather than earlier points.
				if (netPlanPoints != null) {
					netPlanPoints.clear();
				}
				ex.printStackTrace();
			}

			return netPlanPoints;
		}

	}

	public class NetPlanPointRequest extends JsonObjectRequest {
		public NetPlanPointRequest(int method, String url,
                                   JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(method, url, jsonRequest, listener, errorListener);
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(
				NetworkResponse response) {
			try {
				// Bytes are decoded as ISO-8859-1 whatever the response headers say. If that
				// decoding or the JSON parse fails, the base JsonObjectRequest parsing is used
				// instead.
				String jsonObject = new String(response.data, "ISO-8859-1");
				return Response.success(new JSONObject(jsonObject),
						HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return super.parseNetworkResponse(response);
			} catch (JSONException e) {
				return super.parseNetworkResponse(response);
			}
		}

	}

}
