/*
 * Reduces the reply to a log-message request to success or failure on WeaveApi.UpdateCallback,
 * always passing null. Object and string success replies go through onSuccessEx. It requires a
 * JSON object whose "status" is "success", ignoring case. The array and object failure overloads
 * serialise their body and funnel into the string failure overload.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogMessageResponseHandler extends JsonHttpResponseHandler {
	private final static String TAG = "LogMessageHandler";
	private WeaveApi.UpdateCallback mCallback;
	
	public LogMessageResponseHandler(WeaveApi.UpdateCallback callback) {
		super();
		mCallback = callback;
	}

	
	/**
	 * Public, so callers can also feed an already-parsed object directly. A null json, a missing
	 * "status" or any other status all end in onFailure(null).
	 */
	public void onSuccessEx(int status, Header[] headers, JSONObject json) {
		LOG.d(TAG, "webservice logmessage success");
		try {
			if (json == null) throw new JSONException("The reply is no JSON object");
			LOG.d(TAG, "json" + json.toString());
			String response = json.getString("status");
			if (response.equalsIgnoreCase("success")) {
				if (mCallback != null) {
					// No data is returned for a logged message, hence null.
					mCallback.onSuccess(null);
				}
			} else {
				LOG.e(TAG, "update failed with error: " + response);
				if (mCallback != null) {
					// The server's status text is only logged, not handed to the callback.
					mCallback.onFailure(null);
				}
			}
		} catch (JSONException ex) {
			LOG.e(TAG, "Exception", ex);
			
			if (mCallback != null) {
				mCallback.onFailure(null);
			}
		}
	}
	

	@Override
	public void onSuccess(int status, Header[] headers, JSONObject json) {
		onSuccessEx(status, headers, json);
	}


	@Override
	public void onSuccess(int status, Header[] headers, String response) {
		JSONObject json = null;
		try {
			// A parse failure is not logged here; the null passed on is reported as a failure.
			json = new JSONObject(response);
		} catch (Exception ex) {
		}

		onSuccessEx(status, headers, json);
	}


	@Override
	public void onFailure(int status, Header[] headers, String errorResponse, Throwable error) {
		// Only the Throwable is logged; errorResponse, filled in by the two overloads below, is
		// not used.
		LOG.e(TAG, "webservice logmessage failed with exception: " + error);
		if (mCallback != null) {
			mCallback.onFailure(null);
		}
	}
	
	@Override
	public void onFailure(int status, Header[] headers, Throwable error, JSONArray array) {
		// A null array leaves string null, which the string overload accepts.
		String string = null;
		if (array != null) {
			string = array.toString();
		}
		
		onFailure(status, headers, string, error);
	}

	@Override
	public void onFailure(int status, Header[] headers, Throwable error, JSONObject obj) {
		String string = null;
		if (obj != null) {
			string = obj.toString();
		}
		
		onFailure(status, headers, string, error);
	}

}
