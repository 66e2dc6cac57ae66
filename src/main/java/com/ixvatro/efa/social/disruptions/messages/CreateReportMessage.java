/*
 * Builds the JSON request for creating a disruption report with its references and parses the
 * server reply into a CreateReportResponse. The request lists each Reference as a {Type, Data}
 * object inside a References array. parseResponse first reads the whole stream into memory through
 * HttpRequest.readStreamToArray and parses the resulting String, then picks out the new report id,
 * the error code and message, and Permits. A Permits field updates the ProfileManager singleton
 * rather than the response.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateReportMessage {

    public static final String CONTENT = "Content";

    public static final String TYPE = "Type";
    public static final String DATA = "Data";

    public static final String STOP = "Stop";
    public static final String LINE = "Line";
    public static final String NOTE = "Note";
    public static final String VALUE = "Value";

    private static final String USER_ID = "UserId";
    private static final String REPORT_ID = "ReportId";
    private static final String PERMITS = "Permits";
    private static final String CODE = "Code";
    private static final String ERROR = "Error";

    private static final String TAG = "CreateReportMessage";

    /**
     * references must not be null, since the for-each loop dereferences it; an empty list still
     * produces an empty References array rather than a missing key. Permits is included only when
     * getPermits is true, and a JSONException is logged and rethrown.
     */
    public static JSONObject createJson(String content, List<Reference> references,
            String userId, boolean getPermits) throws JSONException {
        JSONObject requestData = new JSONObject();

        try {
            JSONArray refJsonList = new JSONArray();

            requestData.put(CONTENT, content);
            requestData.put(USER_ID, userId);

            // Each Reference becomes its own object in list order, so two references yield
            // References: [{Type, Data}, {Type, Data}] with the first list entry first.
            for (Reference reference : references) {
                JSONObject refJson = new JSONObject();

                refJson.put(TYPE, reference.getType());
                refJson.put(DATA, reference.getData());

                refJsonList.put(refJson);
            }

            requestData.put("References", refJsonList);

            if (getPermits) {
                requestData.put(PERMITS, getPermits);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        }

        return requestData;
    }

    public static CreateReportResponse parseResponse(InputStream inputStream) throws IOException {

        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = null;
        CreateReportResponse response = new CreateReportResponse();

        try {
            // The whole body is buffered into a String before parsing, so the parser works on
            // in-memory text instead of the live stream.
            String strResponse = new String(HttpRequest.readStreamToArray(inputStream));
            jParser = jfactory.createJsonParser(strResponse);

            // skip the opening token of the root object
            jParser.nextToken();

            // In this loop the parser stops on field-name tokens, and each matched branch calls
            // nextValue itself to step onto the value before reading it.
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                // A null token means the input ran out before the root object closed; this stops
                // the loop instead of letting it keep calling nextToken at end of input.
                if (jParser.getCurrentToken() == null) {
                    throw new IOException("Unexpected end of input in response");
                }
                String fieldname = jParser.getCurrentName();

                // Tokens that carry no current name skip every branch.
                if (fieldname != null) {
                    // Matching is case-insensitive; ReportId carries the id of the newly created
                    // report, read as an int.
                    if (REPORT_ID.toUpperCase().equals(fieldname.toUpperCase())) {
                        jParser.nextValue();
                        response.setReportId(jParser.getIntValue());
                    } else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
                        jParser.nextValue();
                        response.setErrorCode(jParser.getIntValue());
                    } else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
                        jParser.nextValue();
                        response.setErrorMessage(jParser.getText());
                    } else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {
                        jParser.nextValue();
                        // Permits goes to the profile singleton, not to the response object.
                        ProfileManager.getInstance().setMobileCommunityPermits(jParser.getIntValue());
                    }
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
            // Closing happens on every exit; a close failure is printed only, so it does not hide
            // the result or the exception already thrown.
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
