/*
 * Base for the web service's response handlers. Every success overload is funnelled into the
 * single abstract parseJson, whether the body arrived as a JSON object, a JSON array or plain
 * text. Every failure overload is reduced to the String-body onFailure, which tells the callback
 * of the failure with a null message. Subclasses only write parseJson and report success through
 * their own callback.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicResponseHandler extends JsonHttpResponseHandler{

	private static final String TAG = "BasicResponseHandler";
	/**
	 * Used here only to report failures; when it is null, failures are just logged.
	 */
	private WeaveApi.WeaveCallback mCallback;
	
	public BasicResponseHandler(WeaveApi.WeaveCallback callback) {
		super();
		mCallback = callback;
	}
	
	protected abstract void parseJson(int statusCode, Header[] headers, JSONObject json);
	
	/**
	 * An array reply is passed on as a null object, so parseJson must treat null as a reply it
	 * cannot read.
	 */
	public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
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
		// If the text was no JSON object, json is still null here and parseJson runs anyway.
		parseJson(statusCode, headers, json);
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseBody, Throwable e) {
		LOG.d(TAG, "webservice failed!");
		
		if (responseBody != null) {
			LOG.w(TAG, "Exception", e);
		}

		if (mCallback != null) {
			mCallback.onFailure(null);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONArray errorResponse) {
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);

	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONObject errorResponse) {
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
		
	}
}
