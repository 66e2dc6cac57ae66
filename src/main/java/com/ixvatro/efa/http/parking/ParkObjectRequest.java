/*
 * Fetches the details of one parking object by its ID, parses the XML reply into a response
 * handler and reports the outcome to a caller-supplied listener. start builds the URL from the
 * active profile's config, marks the request active and passes itself to HttpRequest.request as
 * the callback. onResponseReceived then parses only while the request is still active.
 */
package com.ixvatro.efa.http.parking;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;

public class ParkObjectRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	private ParkObjectResponseHandler handler;
	private Odv parkingObject = null;
	private final IHttpListener listener;

	public ParkObjectRequest(Odv parkingObject, IHttpListener listener) {
		super(null);
		this.parkingObject = parkingObject;
		this.listener = listener;
		HashMap<String, String> parameter = new HashMap<String, String>();
		setAdditionalParameters(parameter);
	}

	@Override
	public void abort() {
		super.abort();
		// The handler is null until a response arrives, so an earlier abort stops only the HTTP
		// part.
		if (handler != null)
			handler.abort();
	}

	public String generateUrl() {

		// retrieve base URL for the active EFA key
		String key = ProfileManager.getInstance().getActiveEfaKey();

		String url = AppConfig.getInstance().EfaConfigs.get(key).CoordRequest_BaseUrl;
		// Falls back to BaseUrl when no coordinate-request base URL is configured.
		if (url == null)
			url = AppConfig.getInstance().EfaConfigs.get(key).BaseUrl;

		if (url.endsWith("/") != true)
			url += "/";

		// A base of "efa" becomes "efa/XML_PARKOBJECT_REQUEST?language=<lang>&paID=<id>".
		url += "XML_PARKOBJECT_REQUEST?";

		// append language
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "paID=" + parkingObject.getID();

		// append additional URL parameters
		String parameterString = generateAdditionalParameterString();
		if (parameterString != null && parameterString.length() > 0)
			url += "&" + parameterString;

		// appending additional ParkObjectRequest_AdditionalParameters from
		// the EFA config
		String addParametersFromProperty = AppConfig.getInstance().EfaConfigs.get(key).ParkingObjectRequest_AdditionalParameters;
		if (addParametersFromProperty != null) {

			// A leading ampersand is added only when missing, so "a=1" and "&a=1" both end as
			// "&a=1".
			if (addParametersFromProperty.startsWith("&") != true)
				url += "&";

			url += addParametersFromProperty;
		}

		return url;
	}

	public Odv getParkingObject() {
		return parkingObject;
	}

	public void onAborted(HttpRequest request) {
	}

	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object content) {

		// Only updates from a coordinate handler are forwarded, and they are reported as coming
		// from this request.
		if (source instanceof CoordResponseHandler) {
			if (listener != null)
				listener.onContentUpdate(this);
		}
	}

	public void onResponseReceived(HttpRequest request) {

		// Replies that arrive after an abort are dropped.
		if (isActive()) {

			handler = new ParkObjectResponseHandler(parkingObject, this);
			handler.setLiveListener(getLiveListener());

			try {
				// A broken answer takes the abort path below.
				if (!HttpRequest.parseXmlResponse(request.getInputStream(), handler))
					throw new Exception("The answer could not be read whole.");
			} catch (Exception ex) {
				ex.printStackTrace();
				if (listener != null)
					listener.onAborted(this);
				return;
			}

			// call post execute action
			if (handler.isActive() && listener != null)
				listener.onResponseReceived(this);
		}
	}

	public void start() {
		String url = generateUrl();

		// Set before sending, because the response callback ignores inactive requests.
		setActive(true);
		HttpRequest.request(url, this);
	}
}
