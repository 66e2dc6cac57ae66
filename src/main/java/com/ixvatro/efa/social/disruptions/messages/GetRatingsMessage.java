/*
 * Builds the request for the ratings of one report and parses the reply, a Ratings array of rating
 * objects alongside Code, Error and Permits, into a GetRatingsResponse. parseResponse nests three
 * loops: the root object's fields, the elements of the Ratings array, and each element's own
 * fields. One Rating is appended to the response's list per array element, in array order. A
 * Permits field writes the count into the ProfileManager singleton instead of the response.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetRatingsResponse;
import com.ixvatro.efa.social.disruptions.data.Rating;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRatingsMessage {

    public static final String RATINGS = "Ratings";

    public static final String ID = "Id";
    public static final String VALUE = "Value";
    public static final String NOTE = "Note";
    public static final String CREATOR = "Creator";
    public static final String CREATOR_NAME = "CreatorName";
    public static final String CODE = "Code";
    public static final String ERROR = "Error";

    private static final String USER_ID = "UserId";
    private static final String REPORT_ID = "ReportId";
    private static final String PERMITS = "Permits";

    private static final String TAG = "GetRatingsMessage";

    /**
     * ReportId and UserId are always put; Permits is added only when getPermits is true. A
     * JSONException is logged and rethrown.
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

    public static GetRatingsResponse parseResponse(InputStream inputStream) throws IOException {
        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = null;

        GetRatingsResponse response = new GetRatingsResponse();

        try {
            jParser = jfactory.createJsonParser(inputStream);

            // skip the opening token of the root object
            jParser.nextToken();

            // Each root pass reads a field name and then steps onto its value, so for Ratings the
            // parser is left on the array's START_ARRAY token.
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jParser.getCurrentName();
                jParser.nextToken();

                // Every nextToken here lands either on an element's START_OBJECT or on END_ARRAY,
                // so an empty array [] ends the loop at once and adds no ratings.
                if (RATINGS.toUpperCase().equals(fieldname.toUpperCase())) {

                    while (jParser.nextToken() != JsonToken.END_ARRAY) {
                        // A fresh Rating per element keeps one element's values from carrying over
                        // into the next.
                        Rating rating = new Rating();

                        // Reads one rating object: take the name, step onto the value, store it if
                        // the name is known. For {"Id":3,"Value":4.5} this produces a Rating with
                        // id 3 and value 4.5; fields absent from the object are not set here.
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            String ratingFieldName = jParser.getCurrentName();
                            jParser.nextToken();

                            if (ID.toUpperCase().equals(ratingFieldName.toUpperCase())) {
                                rating.setId(jParser.getIntValue());
                            } else if (VALUE.toUpperCase().equals(
                                    ratingFieldName.toUpperCase())) {
                                rating.setValue(jParser.getFloatValue());
                            } else if (NOTE.toUpperCase().equals(ratingFieldName.toUpperCase())) {
                                rating.setNote(jParser.getText());
                            } else if (CREATOR.toUpperCase().equals(
                                    ratingFieldName.toUpperCase())) {
                                // Creator is read as a boolean, while CreatorName and Note are
                                // read as text.
                                rating.setCreator(jParser.getBooleanValue());
                            } else if (CREATOR_NAME.toUpperCase().equals(
                                    ratingFieldName.toUpperCase())) {
                                rating.setCreatorName(jParser.getText());
                            }
                        }

                        // The response's own list is appended to, so getRatingList must return a
                        // live, non-null list.
                        response.getRatingList().add(rating);
                    }
                } else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
                    response.setErrorCode(jParser.getIntValue());
                } else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
                    response.setErrorMessage(jParser.getText());
                } else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {
                    // Permits updates the profile singleton as soon as it is read.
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
            // The parser is closed on every exit; a close failure is printed only, so it does not
            // mask the result or the original exception.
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
