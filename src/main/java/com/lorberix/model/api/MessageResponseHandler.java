/*
 * Overrides the base handler's parseJson hook. A JSON object whose "status" is "success" delivers
 * its "message" string to WeaveApi.MessageCallback; anything else reports a failure.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageResponseHandler extends BasicResponseHandler {
	private static final String TAG = "MessageResponseHandler";
	/**
	 * Kept with its specific type so onSuccess(String) can be called; the same object is also
	 * given to the base class.
	 */
	private WeaveApi.MessageCallback mCallback;

	public MessageResponseHandler(WeaveApi.MessageCallback callback) {
		super(callback);
		mCallback = callback;
	}

	@Override
	protected void parseJson(int status, Header[] headers, JSONObject json) {
		try {
			if (json == null) throw new JSONException("The reply is no JSON object");
			String response = json.getString("status");
			if (response.equalsIgnoreCase("success")) {
				String message = json.getString("message");
				if (mCallback != null) {
					mCallback.onSuccess(message);
				}
			} else {
				if (mCallback != null) {
					// A non-success status passes a null reason, while a parse error passes a
					// fixed text.
					mCallback.onFailure(null);
				}
			}
		} catch (JSONException e) {
			LOG.w(TAG, "Exception: ", e);
			if (mCallback != null) {
				mCallback.onFailure("Exception parsing json");
			}
		}
	}
}
