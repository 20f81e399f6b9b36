/*
 * Turns the reply to a clear-tag request into an onSuccess or onFailure call on a simple callback.
 * Object, array and plain-text success replies all go to parseJson, which reads the status field.
 * Every failure overload ends in the String-body onFailure. The callback may be null, in which
 * case results are only logged.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClearTagResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = "SelectTagResponseHandler";
	private WeaveApi.SimpleCallback mCallback = null;

	public ClearTagResponseHandler(WeaveApi.SimpleCallback callback) {
		super();
		mCallback = callback;
	}

	/**
	 * A null json (a reply that is no JSON object) is reported as a parse failure.
	 */
	private void parseJson(int statusCode, Header[] headers, JSONObject json) {
		try {
			// Throwing here sends a null reply through the same catch as a missing status field,
			// so the callback hears "Exception parsing json".
			if (json == null) throw new JSONException("The reply is no JSON object");
			String result = json.getString("status");
			// Status is compared without case, so "SUCCESS" counts; any other value is a plain
			// failure with a null message.
			if (result.equalsIgnoreCase("success")) {
				if (mCallback != null)
					mCallback.onSuccess();
			} else {
				if (mCallback != null)
					mCallback.onFailure(null);
			}
		} catch (JSONException e) {
			LOG.w(TAG, "Exception: ", e);
			if (mCallback != null)
				mCallback.onFailure("Exception parsing json");
		}
	}

	public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
		// An array reply has no status field, so it is passed as null and ends as a parse failure.
		parseJson(statusCode, headers, null);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
		parseJson(statusCode, headers, json);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		JSONObject json = null;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {
			LOG.w(TAG, "Exception", e);
		}
		parseJson(statusCode, headers, json);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		LOG.d(TAG, "clear tag webservice failed!");

		if (responseBody != null) {
			LOG.w(TAG, "Exception", e);
		}

		if (mCallback != null) {
			mCallback.onFailure(null);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}
}
