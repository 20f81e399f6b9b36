/*
 * Overrides parseJson of BasicResponseHandler to report to a WeaveApi.SimpleCallback. It calls
 * onSuccess when the reply's "status" is "success", onFailure(null) for any other status, and
 * onFailure("Exception parsing json") when the reply or its status is missing.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SuccessResponseHandler extends BasicResponseHandler {

	private static final String TAG = "InviteResponseHandler";
	private WeaveApi.SimpleCallback mCallback;

	public SuccessResponseHandler(WeaveApi.SimpleCallback callback) {
		super(callback);
		// Kept here too so that parseJson can call the callback directly.
		mCallback = callback;
	}
	
	@Override
	protected void parseJson(int statusCode, Header[] headers, JSONObject json) {
		try {	
			if (json == null) throw new JSONException("The reply is no JSON object");
			// Only a case-insensitive "success" calls onSuccess. A null json is a parse failure.
			String response = json.getString("status");

			if (response.equalsIgnoreCase("success")){
				if (mCallback != null){
					mCallback.onSuccess();
				}
			}else{		
				if (mCallback != null){
					mCallback.onFailure(null);
				}
			}

		}catch (JSONException e) {	
			LOG.w(TAG, "Exception: " ,e);
			if (mCallback != null){
				mCallback.onFailure("Exception parsing json");
			}
		}
	}
}
