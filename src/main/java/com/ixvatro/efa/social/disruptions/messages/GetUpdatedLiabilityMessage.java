/*
 * Builds the request for a report's updated liability and reads the single-object JSON reply into
 * a GetUpdatedLiabilityResponse with a Jackson streaming parser. Liability, error code and error
 * message go into the response, while Permits updates the ProfileManager singleton. Failures are
 * logged under TAG and rethrown.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetUpdatedLiabilityResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUpdatedLiabilityMessage {
	private static final String TAG = "GetUpdatedLiabilityMessage";

	private static final String USER_ID = "UserId";
	private static final String REPORT_ID = "ReportId";

	private static final String ERROR = "Error";
	private static final String CODE = "Code";
	private static final String PERMITS = "Permits";
	private static final String LIABILITY = "Liability";

	/**
	 * ReportId and UserId are always written and Permits only when true, e.g. (7, "u1", false)
	 * gives {"ReportId":7,"UserId":"u1"}.
	 */
	public static JSONObject createJson(int reportId, String userId, boolean permits) throws JSONException {
		JSONObject json = new JSONObject();

		try {
			json.put(REPORT_ID, reportId);
			json.put(USER_ID, userId);
			if (permits)
				json.put(PERMITS, permits);			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}		

		return json;
	}

	public static GetUpdatedLiabilityResponse parseResponse(InputStream responseStream) throws IOException {

		JsonFactory jfactory = new JsonFactory();

		JsonParser jParser = null;
		GetUpdatedLiabilityResponse response = new GetUpdatedLiabilityResponse();

		try {
			jParser = jfactory.createJsonParser(responseStream);

			// move to JsonToken.START_OBJECT
			jParser.nextToken();
			// Reads the field-name tokens of the top-level object until its END_OBJECT. Each name
			// is followed by one nextToken onto its value, and names are compared
			// case-insensitively.
			while (jParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jParser.getCurrentName();
				jParser.nextToken(); 
				if (fieldname.toUpperCase().equals(LIABILITY.toUpperCase())) {
					// Liability is read as a float, so a reply of {"Liability":2} yields 2.0.
					response.setLiability(jParser.getFloatValue());
				} else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
					response.setErrorCode(jParser.getIntValue());
				} else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
					response.setErrorMessage(jParser.getText());
				} else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {				
					// Permits is stored in the shared profile rather than in the response.
					ProfileManager profileManager = ProfileManager.getInstance();
					int permits = jParser.getIntValue();
					profileManager.setMobileCommunityPermits(permits);
				}
			}
		} catch (JsonParseException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} finally {
			// Close errors are only printed, so they don't replace the returned response or an
			// exception already being thrown.
			if (jParser != null) {
				try {
					jParser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return response;
	}

}
