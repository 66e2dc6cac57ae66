/*
 * Builds the JSON request that assigns a user name to a user id and reads the reply's Code and
 * Error fields into a CreateUserNameResponse. As with the other message classes, building the
 * request and parsing the reply are separate static calls made around a send that happens
 * elsewhere. parseResponse has no branch for Permits, so a permits count in this reply never
 * reaches ProfileManager even when createJson asked for it.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.social.disruptions.data.CreateUserNameResponse;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserNameMessage {

    private static final String USER_ID = "UserId";
    private static final String PERMITS = "Permits";
    private static final String USERNAME = "UserName";
    private static final String CODE = "Code";
    private static final String ERROR = "Error";

    private static final String TAG = "CreateUserNameMessage";

    /**
     * UserName and UserId are always put; Permits only when getPermits is true. A JSONException is
     * logged under TAG and rethrown.
     */
    public static JSONObject createJson(String userName, String userId, boolean getPermits) throws JSONException {
        JSONObject requestData = new JSONObject();

        try {
            requestData.put(USERNAME, userName);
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

    public static CreateUserNameResponse parseResponse(InputStream inputStream) throws IOException {
        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = null;

        CreateUserNameResponse response = new CreateUserNameResponse();

        try {
            jParser = jfactory.createJsonParser(inputStream);

            // skip the opening token of the root object
            jParser.nextToken();

            // Each pass reads a field name, then steps onto its value; only Code, as an int, and
            // Error, as text, are kept, both matched by comparing upper-cased names, so "error"
            // and "ERROR" are treated alike.
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jParser.getCurrentName();
                jParser.nextToken();

                if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
                    response.setErrorCode(jParser.getIntValue());
                } else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
                    response.setErrorMessage(jParser.getText());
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
            // The parser is closed on every exit, and a failing close is only printed so it does
            // not displace the result.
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
