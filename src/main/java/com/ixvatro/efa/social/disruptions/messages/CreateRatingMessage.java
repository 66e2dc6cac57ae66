/*
 * Builds the JSON request body for rating a report and reads the server's reply into a
 * CreateRatingResponse. createJson and parseResponse are independent static helpers: the caller
 * builds the request, sends it elsewhere, then hands the reply stream to parseResponse. Reading a
 * Permits field in the reply writes the count into the shared ProfileManager singleton, so parsing
 * has an effect beyond the returned object.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRatingMessage {

    public static final String VALUE = "Value";
    public static final String NOTE = "Note";

    private static final String USER_ID = "UserId";
    private static final String REPORT_ID = "ReportId";
    private static final String PERMITS = "Permits";
    private static final String CODE = "Code";
    private static final String ERROR = "Error";

    private static final String TAG = "CreateRatingMessage";

    /**
     * Value, Note, ReportId and UserId are always put; Permits is added only when getPermits is
     * true, so a false flag leaves the key out instead of sending false. A JSONException is logged
     * under TAG and rethrown unchanged.
     */
    public static JSONObject createJson(float value, String note, int reportId, String userId,
            boolean getPermits) throws JSONException {
        JSONObject requestData = new JSONObject();

        try {
            requestData.put(VALUE, value);
            requestData.put(NOTE, note);
            requestData.put(REPORT_ID, reportId);
            requestData.put(USER_ID, userId);

            if (getPermits) {
                requestData.put(PERMITS, getPermits);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        }

        return requestData;
    }

    /**
     * Walks a flat root object with a streaming parser: each pass takes the current field name,
     * then advances one token onto its value and stores it if the name is known. Only Code, Error
     * and Permits are acted on.
     */
    public static CreateRatingResponse parseResponse(InputStream inputStream) throws IOException {
        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = null;

        CreateRatingResponse response = new CreateRatingResponse();

        try {
            jParser = jfactory.createJsonParser(inputStream);

            // skip the opening token of the root object
            jParser.nextToken();

            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                // A null token means the input ended before the root object closed; nextToken
                // keeps returning null there and never END_OBJECT, so without this check the loop
                // would not end.
                if (jParser.getCurrentToken() == null) {
                    throw new IOException("Unexpected end of input in response");
                }
                String fieldname = jParser.getCurrentName();
                jParser.nextToken();

                // Names match regardless of case because both sides are upper-cased, e.g. a reply
                // key "code" becomes "CODE" and hits this branch.
                if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
                    response.setErrorCode(jParser.getIntValue());
                } else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
                    response.setErrorMessage(jParser.getText());
                } else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {
                    // Permits is not stored on the response; it updates the profile singleton as
                    // soon as the field is read.
                    ProfileManager.getInstance().setMobileCommunityPermits(jParser.getIntValue());
                }
            }

            return response;
        } catch (JsonParseException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        } finally {
            if (jParser != null) {
                try {
                    jParser.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
