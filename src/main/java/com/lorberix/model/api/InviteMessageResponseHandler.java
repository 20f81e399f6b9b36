/*
 * Turns the HTTP reply to an invite-message request into one call on
 * WeaveApi.InviteMessageCallback. The JSON-object, JSON-array and raw-string success overloads all
 * funnel into parseJson. Arrays and unparsable strings arrive there as null, so they fail like any
 * bad object. A "success" status yields the email, sms and other texts; any other status is passed
 * on as the failure reason. The two JSON failure overloads serialise their body and funnel into
 * the string failure overload, which reports a null reason.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteMessageResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = "InviteMessageHandler";
	/**
	 * May be null; every use is guarded, so a null callback silently discards the result.
	 */
	private WeaveApi.InviteMessageCallback mCallback;
	
	public InviteMessageResponseHandler(WeaveApi.InviteMessageCallback callback) {
		super();
		mCallback = callback;
	}
	
	/**
	 * A null json (array reply or unparsable string) is reported as a parse failure.
	 */
	private void parseJson(int status, Header[] headers, JSONObject json) {
		LOG.d(TAG, "webservice getUnreadCount success");
		try {
			if (json == null) throw new JSONException("The reply is no JSON object");
			LOG.v(TAG, "json:" + json.toString());
			// getString throws JSONException for a missing key, which lands in the catch below and
			// reports the exception message as the reason.
			String response = json.getString("status");
			// The comparison ignores case, so "SUCCESS" or "Success" also count as success.
			if (response.equalsIgnoreCase("success")) {
				String mail = json.getString("email");
				String sms = json.getString("sms");
				// All three keys are required: a reply with "email" and "sms" but no "other" fails
				// as a whole, and onSuccess is not called.
				String other = json.getString("other");
				if (mCallback != null) {
					mCallback.onSuccess(mail, sms, other);
				}
			} else {
				LOG.e(TAG, "failed with response=" + response);
				if (mCallback != null) {
					mCallback.onFailure(response);
				}
			}
		} catch (JSONException e) {
			LOG.w(TAG, "Exception", e);
			if (mCallback != null) {
				mCallback.onFailure(e.getMessage());
			}
		}
	}

	@Override
	public void onSuccess(int status, Header[] headers, JSONArray json) {
		parseJson(status, headers, null);
	}

	@Override
	public void onSuccess(int status, Header[] headers, JSONObject json) {
		parseJson(status, headers, json);
	}

	@Override
	public void onSuccess(int status, Header[] headers, String response) {
		JSONObject json = null;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {
			LOG.w(TAG, "Exception", e);
		}
		
		parseJson(status, headers, json);
	}

	@Override
	public void onFailure(int status, Header[] headers, String errorResponse, Throwable error) {
		LOG.d(TAG, "Webservice failed!");
		// The Throwable is logged only when the server sent a body with the failure.
		if (errorResponse != null) {
			LOG.w(TAG, "Exception", error);
		}
		if (mCallback != null) {
			mCallback.onFailure(null);
		}
	}

	@Override
	public void onFailure(int status, Header[] headers, Throwable error, JSONArray array) {
		// The serialised array is only forwarded; the string overload does not put it into the
		// callback.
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
