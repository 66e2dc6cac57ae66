/*
 * Builds the request that flags a report as abuse and reads the reply's Code and Error into a
 * ReportAbuseResponse with a Jackson streaming parser. Failures are logged under TAG and rethrown.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.ReportAbuseResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAbuseMessage {
	private static final String TAG = "ReportAbuseMessage";

	private static final String USER_ID = "UserId";
	private static final String REPORT_ID = "ReportId";
	
	private static final String ERROR = "Error";
	private static final String CODE = "Code";

	/**
	 * Both keys are always written, e.g. ("u1", 5) gives {"UserId":"u1","ReportId":5}.
	 */
	public static JSONObject createJson(String userId, int reportId) throws JSONException {
		JSONObject json = new JSONObject();

		try {			
			json.put(USER_ID, userId);
			json.put(REPORT_ID, reportId);			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}		

		return json;
	}

	public static ReportAbuseResponse parseResponse(InputStream responseStream) throws IOException {

		JsonFactory jfactory = new JsonFactory();

		JsonParser jParser = null;
		ReportAbuseResponse response = new ReportAbuseResponse();

		try {
			jParser = jfactory.createJsonParser(responseStream);
			// move to JsonToken.START_OBJECT
			jParser.nextToken();
			while (jParser.nextToken() != JsonToken.END_OBJECT) {
				// End of input before the closing brace yields a null token; it is raised as an
				// IOException, which the catch below logs and rethrows.
				if (jParser.getCurrentToken() == null) {
					throw new IOException("Unexpected end of input in response");
				}
				String fieldname = jParser.getCurrentName();

				// Names match case-insensitively, and nextValue moves from the name to its value
				// before it is read.
				if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
					jParser.nextValue();
					response.setErrorCode(jParser.getIntValue());

				} else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
					jParser.nextValue();
					response.setErrorMessage(jParser.getText());

				} 
			}
		} catch (JsonParseException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} finally {
			// Close errors are only printed, so the response or an earlier exception is what the
			// caller sees.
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
