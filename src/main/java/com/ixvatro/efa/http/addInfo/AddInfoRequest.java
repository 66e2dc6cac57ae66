package com.ixvatro.efa.http.addInfo;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * AddInfoRequest
 * <p>
 * Bundles the initiation of, management of and receiving a response for a
 * AddInfo request.
 *
 */
public class AddInfoRequest extends HttpGetRequest implements IHttpListener {
	private final String coordOutputFormat = "WGS84[DD.ddddd]";
	private IHttpListener listener = null;
	final private ArrayList<Note> notes = new ArrayList<Note>();
	private AddInfoResponseHandler handler;
	

	public AddInfoRequest(IHttpListener listener) {
		this.listener = listener;
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null)
			handler.abort();
	}

	/**
	 * Builds the AddInfo request URL. Called from the start method when a new
	 * request is triggered.
	 */
	@Override
	public String generateUrl() {		
		// Set up the base Url for the AddInfo query.
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// AddInfo_BaseUrl overrides the general BaseUrl of the active EFA config; if the active
		// key has no entry in EfaConfigs this throws a NullPointerException.
		String s = AppConfig.getInstance().EfaConfigs.get(efaKey).AddInfo_BaseUrl;
		if (s == null)
			s = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		// A trailing slash is added so the endpoint name joins as a path segment and never runs
		// into the last segment of the base URL.
		if (!s.endsWith("/"))
			s += "/";
		s += "XML_ADDINFO_REQUEST?";
		// Specify the language to use for response messages.
		s += "language=";
		s += I18n.usedLanguage;
		s += "&";

		// Add the filter options for the query.

		// Obtain the current date from the system.
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, so January gives 0 and is shifted to 1 before
		// formatting.
		int currentMonth = calendar.get(Calendar.MONTH) + 1;
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

		// Dates are sent as DD-MM-YYYY, zero-padded; 5 March 2024 becomes "05-03-2024".
		String currentYearStr = "" + currentYear;
		while (currentYearStr.length() < 4) {
			currentYearStr = "0" + currentYearStr;
		}
		String currentMonthStr = "" + currentMonth;
		if (currentMonthStr.length() < 2)
			currentMonthStr = "0" + currentMonthStr;

		String currentDayStr = "" + currentDay;
		if (currentDayStr.length() < 2)
			currentDayStr = "0" + currentDayStr;

		// The current-date filters for publication and validity are only
		// added when enabled in the config.
		// Filter already-published entries.
		if (AppConfig.getInstance().AddInfoRequest_UseCurrentDatePublicatedFilter)
			s += "filterDatePublication=" + currentDayStr + "-" + currentMonthStr + "-" + currentYearStr + "&";
		// Filter expired entries.
		if (AppConfig.getInstance().AddInfoRequest_UseCurrentDateValidFilter)
			s += "filterDateValid=" + currentDayStr + "-" + currentMonthStr + "-" + currentYearStr + "&";
		// Optionally filter to notes valid between today and the same day
		// next year.
		if (AppConfig.getInstance().AddInfoRequest_UseSeparateValidIntervalFilter) {
			s += "filterValidIntervalStart=" + currentDayStr + "-" + currentMonthStr + "-" + currentYearStr + "&";  
			// The interval end keeps the same day and month in the following year, so "29-02-2024"
			// yields "29-02-2025", a date that does not exist.
			String nextYear = "" + (currentYear + 1);
			while (nextYear.length() < 4) {
				nextYear = "0" + nextYear;
			}
			s += "filterValidIntervalEnd=" + currentDayStr + "-" + currentMonthStr + "-" + nextYear + "&";
		}
		// Filter the Publication Status.
		s += "filterPublicationStatus=current";
		// Add optional parameters
		String additionalParams = generateAdditionalParameterString();
		// The separator is only added for a non-empty string, so a null or empty result leaves no
		// dangling "&".
		if (additionalParams != null) {
			if (additionalParams.length() > 0) {
				s += "&";
				s += additionalParams;
			}
		}
		// Get the additional API parameters.
		String addurl = AppConfig.getInstance().EfaConfigs.get(efaKey).AddInfo_AdditionalParameters;
        // Set the additional API parameter, if there is some set.
        if (addurl != null) {
            // prepend a separator unless the parameters already start with one
            if (!addurl.startsWith("&")) {
                // filterPublicationStatus is always present, so these parameters always need a
                // separator before them; only an existing leading "&" is reused.
                s += "&";
            }
            s += addurl;
        }
		
		return s;
	}

	/**
	 * Returns the notes filled in by the response handler.
	 */
	public ArrayList<Note> getNotes() {
		return this.notes;
	}


	/**
	 * response aborted callback.
	 */
	@Override
	public void onAborted(HttpRequest source) {
		// The return code is copied from the inner request so callers reading this object see the
		// real outcome.
		setReturnCode(source.getReturnCode());
		if (listener != null)
			listener.onAborted(this);
	}

	/**
	 * live update callback.
	 */
	@Override
	public void onContentUpdate(HttpRequest source) {
		if (listener != null)
			listener.onContentUpdate(this);
	}

	/**
	 * response received callback.
	 */
	@Override
	public void onResponseReceived(HttpRequest source) {
		// A response that arrives after start has been undone or after abort is dropped without
		// parsing or notifying.
		if (!isActive())
			return;
		// We provide a pointer to the AddInfoResponseHandler so the HttpRequest
		// knows
		// what needs to be done with the returned content.
		handler = new AddInfoResponseHandler(notes);
		// Pass the live listener along.
		handler.setLiveListener(getLiveListener());
		long t = System.currentTimeMillis();
		// This starts the translation of the XML document which is returned to
		// the app.
		// A broken answer stops the handler and is reported to the listener as a parse error.
		if (!HttpRequest.parseXmlResponse(source.getInputStream(), handler)) {
			handler.abort();
			setReturnCode(ERROR_PARSING);
			if (listener != null)
				listener.onAborted(this);
		}
		// After an abort during parsing or a broken answer the handler is inactive and the
		// listener is not told of a partial result.
		if (handler.isActive()) {
			t = System.currentTimeMillis() - t;
			Log.v("AddInfoRequest", "Parsing took " + t + "ms.");
			if (listener != null)
				listener.onResponseReceived(this);
		}
	}

	/**
	 * Starts the HTTP request. Data is received via the callback
	 * onResponseReceived.
	 */
	public void start() {
		// Generate the URL.
		String url = generateUrl();
		// Active is set before sending so a response arriving quickly is not rejected by the
		// isActive check.
		setActive(true);
		HttpRequest.request(url, this);
	}
}
