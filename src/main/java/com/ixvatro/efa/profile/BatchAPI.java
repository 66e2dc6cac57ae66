package com.ixvatro.efa.profile;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * OData batch endpoint of the personalisation back-end (see
 * EFAProfileManager.URL_BATCH_ADD_SERVICE_TO_MONITOR).
 */
public interface BatchAPI {
	/**
	 * "$batch" is part of the literal path. The string body is posted and the Callback receives
	 * the response.
	 */
	@POST("/Personalization/Data/$batch")
	void postBatch(@Body String body, Callback<Response> callback);
}
