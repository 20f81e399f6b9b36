/*
 * Handles the reply of the chat setup call and passes it to a WeaveApi.UpdateCallback. JSON object
 * bodies, and String bodies that parse as objects, go through onSuccessEx. There a "success"
 * status in any case hands the whole reply to onSuccess, and anything else calls onFailure(null).
 * A String body that does not parse is treated as an HTTP failure, and all failure overloads end
 * in the String onFailure.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupChatResponseHandler extends JsonHttpResponseHandler {

	private static final String TAG = "SetupChatHandler";
	private WeaveApi.UpdateCallback mCallback;

	public SetupChatResponseHandler(WeaveApi.UpdateCallback callback) {
		super();
		mCallback = callback;
	}

	public void onSuccessEx(int statusCode, Header[] headers, JSONObject json){
		LOG.d(TAG, "webservice setupChat success");

		try {	
			LOG.v(TAG, "json:" + json.toString());

			// A missing "status" throws JSONException and is reported as onFailure(null).
			String response = json.getString("status");


			if (response.equalsIgnoreCase("success")){
				LOG.v(TAG, "setupchat returned obj: " + json.toString());

				if (mCallback != null){
					// The whole reply is passed on, so the callback can read any fields beyond
					// status.
					mCallback.onSuccess(json);	
				}
			}else{	
				LOG.e(TAG, "setupchat failed with response=" + response);
				if (mCallback != null){
					mCallback.onFailure(null);
				}
			}

		}catch (JSONException e) {
			if (mCallback != null){
				mCallback.onFailure(null);
			}
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject json) {	
		onSuccessEx(statusCode, headers, json);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {	
		JSONObject json = null;
		try{
			json = new JSONObject(response);
		}catch(Exception e){
			// The return keeps onSuccessEx from also running, so the callback gets exactly one
			// call.
			onFailure(statusCode, headers, response, e);
			return;
		}
		onSuccessEx(statusCode, headers, json);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
		// The throwable and error body are only logged; the callback receives onFailure(null) with
		// no detail.
		LOG.w(TAG, "Setup chat webservice failed!", error);
		if (responseString != null){
			LOG.w(TAG, responseString);
		}
		if (mCallback != null){
			mCallback.onFailure(null);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error,
			JSONArray errorResponse) {
		onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null,error);	
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error,
			JSONObject errorResponse) {
		onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null,error);	
	}
}
