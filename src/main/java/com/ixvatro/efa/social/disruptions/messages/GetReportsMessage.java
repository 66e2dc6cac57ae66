/*
 * Builds the JSON request for fetching disruption reports and turns the streamed JSON reply into a
 * GetReportsResponse. parseResponse walks the tokens of one top-level object with a Jackson
 * streaming parser. It fills the response with reports, each with its nested references, and with
 * the error code and message. A Permits value goes to the ProfileManager singleton instead of the
 * response. Both methods log a failure under TAG and rethrow it.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReportsMessage {
	private static final String TAG = "GetReportsMessage";

	private static final String USER_ID = "UserId";
	private static final String PERMITS = "Permits";

	private static final String REPORTS = "Reports";
	private static final String ERROR = "Error";
	private static final String CODE = "Code";	

	private static final String REFERENCES = "References";

	private static final String ID = "Id";
	public static final String CONTENT = "Content";
	public static final String LIABILITY = "Liability";
	public static final String CREATOR = "Creator";
	public static final String CREATOR_NAME = "CreatorName";
	
	public static final String TYPE = "Type";
	public static final String DATA = "Data";

	/**
	 * The Permits key is written only when permits is true, so for ("u1", false) the object holds
	 * just {"UserId":"u1"}.
	 */
	public static JSONObject createJson(String userId, boolean permits) throws JSONException {
		JSONObject json = new JSONObject();

		try {			
			json.put(USER_ID, userId);
			if (permits)
				json.put(PERMITS, permits);			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}		

		return json;
	}

	/**
	 * Field names are matched case-insensitively by upper-casing both sides, so "reports" and
	 * "REPORTS" both fill the list. For
	 * {"Reports":[{"Id":3,"References":[{"Type":"a","Data":"b"}]}],"Code":0} the result holds one
	 * report with Id 3 and one reference, and error code 0.
	 */
	public static GetReportsResponse parseResponse(InputStream responseStream) throws IOException {

		JsonFactory jfactory = new JsonFactory();

		JsonParser jParser = null;
		GetReportsResponse response = new GetReportsResponse();

		try {
			jParser = jfactory.createJsonParser(responseStream);

			// move to JsonToken.START_OBJECT
			jParser.nextToken();

			while (jParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jParser.getCurrentName();
				// Steps from the field name to its value, or to the START_ARRAY/START_OBJECT that
				// opens it, so the branches below read from that token.
				jParser.nextToken(); 

				if (fieldname.toUpperCase().equals(REPORTS.toUpperCase())) {
					// Each pass starts at a report's START_OBJECT, and the inner loop reads that
					// report's fields up to its matching END_OBJECT.
					while (jParser.nextToken() != JsonToken.END_ARRAY) {
						Report report = new Report();
						while (jParser.nextToken() != JsonToken.END_OBJECT) {

							fieldname = jParser.getCurrentName();
							jParser.nextToken(); // move to value, or
							// START_OBJECT/START_ARRAY
							if (ID.toUpperCase().equals(
									fieldname.toUpperCase())) {
								report.setId(jParser.getIntValue());
							} else if (CONTENT.toUpperCase().equals(
									fieldname.toUpperCase())) {
								report.setContent(jParser.getText());
							} else if (LIABILITY.toUpperCase().equals(
									fieldname.toUpperCase())) {
								report.setLiability(jParser.getFloatValue());
							} else if (CREATOR.toUpperCase().equals(
									fieldname.toUpperCase())) {
								report.setCreator(jParser.getBooleanValue());
							}  else if (fieldname.toUpperCase().equals(
									REFERENCES.toUpperCase())) {
								
								// References is an array of objects carrying Type and Data; each
								// Reference is appended to the current report once its END_OBJECT
								// is reached.
								while (jParser.nextToken() != JsonToken.END_ARRAY) {
									Reference reference = new Reference();

									while (jParser.nextToken() != JsonToken.END_OBJECT) {
										fieldname = jParser.getCurrentName();
										jParser.nextToken(); 

										if (TYPE.toUpperCase().equals(fieldname.toUpperCase())) {
											reference.setType(jParser.getText());
										} else if (DATA.toUpperCase().equals(fieldname.toUpperCase())) {
											reference.setData(jParser.getText());
										}
									}

									report.getReferencesList().add(reference);
								} 
							}
						}
						
						// The report is added only after all its fields, references included, have
						// been read.
						response.getReportList().add(report);
					}					
				} else if (fieldname.toUpperCase().equals(CODE.toUpperCase())) {					
					response.setErrorCode(jParser.getIntValue());
				} else if (fieldname.toUpperCase().equals(ERROR.toUpperCase())) {					
					response.setErrorMessage(jParser.getText());					
				} else if (fieldname.toUpperCase().equals(PERMITS.toUpperCase())) {
					
					// Permits is not kept in the response; parsing updates the shared profile
					// state as a side effect.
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
			// jParser stays null if creating the parser failed, so close is skipped; an error from
			// close is only printed, leaving the result or an exception already being thrown in
			// place.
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
