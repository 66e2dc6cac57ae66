/*
 * Builds the request for one report's details and parses the reply into a GetReportDetailsResponse
 * holding content text, a creator flag and name, a float liability, an error code and message, and
 * a list of references. In parseResponse the root loop stops on field-name tokens and each matched
 * branch calls nextValue to reach its value before reading it. References arrives as an array of
 * {Type, Data} objects that are turned into Reference instances in array order. A Permits field
 * writes into the ProfileManager singleton instead of the response.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportDetailsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReportDetailsMessage {

    public static final String CONTENT = "Content";
    public static final String REFERENCES = "References";
    public static final String CREATOR = "Creator";
    public static final String CREATOR_NAME = "CreatorName";
    public static final String LIABILITY = "Liability";
    public static final String CODE = "Code";
    public static final String ERROR = "Error";

    public static final String TYPE = "Type";
    public static final String DATA = "Data";

    private static final String USER_ID = "UserId";
    private static final String REPORT_ID = "ReportId";
    private static final String PERMITS = "Permits";

    private static final String TAG = "GetReportDetailsMessage";

    /**
     * ReportId and UserId are always put; Permits only when getPermits is true, so false omits the
     * key. A JSONException is logged under TAG and rethrown.
     */
    public static JSONObject createJson(int reportId, String userId,
            boolean getPermits) throws JSONException {
        JSONObject requestData = new JSONObject();

        try {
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
     * The stream is parsed directly, not buffered first; the returned response holds only the
     * fields that appeared in the reply, plus whatever its constructor set.
     */
    public static GetReportDetailsResponse parseResponse(InputStream inputData) throws IOException {
        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = null;
        GetReportDetailsResponse response = new GetReportDetailsResponse();

        try {
            jParser = jfactory.createJsonParser(inputData);

            // skip the opening token of the root object
            jParser.nextToken();

            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jParser.getCurrentName();

                fieldname = jParser.getCurrentName();

                // Names match regardless of case, e.g. "content" and "CONTENT" both hit this
                // branch, since both sides are upper-cased before comparing.
                if (CONTENT.toUpperCase().equals(fieldname.toUpperCase())) {
                    jParser.nextValue();
                    response.setContent(jParser.getText());
                } else if (REFERENCES.toUpperCase().equals(fieldname.toUpperCase())) {

                    // Steps onto the References array, then walks it element by element until
                    // END_ARRAY. Each pass creates a fresh Reference and reads that element's
                    // fields.
                    jParser.nextValue();
                    while (jParser.nextToken() != JsonToken.END_ARRAY) {
                        // A new Reference per array element, added to the response once that
                        // element's object closes.
                        Reference reference = new Reference();

                        // Runs until the element's END_OBJECT, comparing each token's current name
                        // with Type and Data.
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            String refFieldName = jParser.getCurrentName();

                            if (TYPE.toUpperCase().equals(refFieldName.toUpperCase())) {
                                reference.setType(jParser.getText());
                            } else if (DATA.toUpperCase().equals(refFieldName.toUpperCase())) {
                                reference.setData(jParser.getText());
                            }
                        }
                        // References are added in array order, so the response list mirrors the
                        // order in the reply, and getReferencesList must return a live, non-null
                        // list for the add to take effect.
                        response.getReferencesList().add(reference);
                    }
                } else if (CREATOR.toUpperCase().equals(
                        fieldname.toUpperCase())) {
                    jParser.nextValue();
                    response.setCreator(jParser.getBooleanValue());
                } else if (CREATOR_NAME.toUpperCase().equals(
                        fieldname.toUpperCase())) {
                    jParser.nextValue();
                    response.setCreatorName(jParser.getText());
                } else if (LIABILITY.toUpperCase().equals(fieldname.toUpperCase())) {
                    jParser.nextValue();
                    // Liability is read as a float, so a reply value of 0.75 is stored as 0.75f.
                    response.setLiability(jParser.getFloatValue());
                } else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
                    jParser.nextValue();
                    // Code is read as an int and Error below as plain text.
                    response.setErrorCode(jParser.getIntValue());
                } else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
                    jParser.nextValue();
                    response.setErrorMessage(jParser.getText());
                } else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {
                    jParser.nextValue();
                    // Permits updates the profile singleton when read, not the response.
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
            // The parser is closed on every exit; an exception from close is printed only, so it
            // does not replace the return value or the exception already in flight.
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
