/*
 * Builds the request that registers a user id and reads the JSON reply into a
 * RegisterUserIdResponse with a Jackson streaming parser. Code and Error fill the response, while
 * Permits updates the ProfileManager singleton. Failures are logged under TAG and rethrown.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserIdMessage {
	private static final String TAG = "RegisterUserIdMessage";

	private static final String USER_ID = "UserId";
	private static final String ERROR = "Error";
	private static final String CODE = "Code";
	private static final String PERMITS = "Permits";	
	
	/**
	 * The request carries only UserId, e.g. "u1" gives {"UserId":"u1"}.
	 */
	public static JSONObject createJson(String userId) throws JSONException {
		JSONObject json = new JSONObject();

		try {			
			json.put(USER_ID, userId);			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}		

		return json;
	}

	public static RegisterUserIdResponse parseResponse(InputStream responseStream) throws IOException {

		JsonFactory jfactory = new JsonFactory();

		JsonParser jParser = null;
		RegisterUserIdResponse response = new RegisterUserIdResponse();

		try {
			jParser = jfactory.createJsonParser(responseStream);

			// move to JsonToken.START_OBJECT
			jParser.nextToken();
			while (jParser.nextToken() != JsonToken.END_OBJECT) {
				// A null token means the stream ended before the object closed; throwing turns a
				// truncated reply into an IOException, which the catch below logs and rethrows.
				if (jParser.getCurrentToken() == null) {
					throw new IOException("Unexpected end of input in response");
				}
				String fieldname = jParser.getCurrentName();

				if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
					// Here the loop's nextToken stops on the field name, and nextValue is called
					// only after a name matches, to move onto that field's value.
					jParser.nextValue();
					response.setErrorCode(jParser.getIntValue());

				} else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
					jParser.nextValue();
					response.setErrorMessage(jParser.getText());

				} else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {				
					jParser.nextValue();
					// Permits goes to the shared profile instead of the response.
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
