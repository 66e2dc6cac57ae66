package com.ixvatro.efa.profile;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON object request that also hands the raw network response (status code, headers) or the
 * error to an optional {@link EFAProfileManager.VolleyResponseListener}.
 */
public class JsonObjectRequestWithResponse extends JsonObjectRequest {
	public EFAProfileManager.VolleyResponseListener volleyResponseListener;

	public JsonObjectRequestWithResponse(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(url, jsonRequest, listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Runs before the body is parsed, so the listener gets the status and headers even when
		// parsing then fails.
		if (volleyResponseListener != null)
			volleyResponseListener.onResponse(response);
		return super.parseNetworkResponse(response);
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		// Called for each failed request. The error is passed on to Volley unchanged.
		if (volleyResponseListener != null)
			volleyResponseListener.onError(volleyError);
		return super.parseNetworkError(volleyError);
	}
}
