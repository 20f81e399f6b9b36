/*
 * Passes the raw JSON reply to a full LinkedIn profile request straight to an update callback,
 * without reading any field. Text replies are parsed here, and any parse exception is rerouted to
 * onFailure. The failure overloads turn an error body into text and end in the String-body
 * onFailure, which reports failure with a null message.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.Assert;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetFullLinkedInProfileResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = "GetLinkedInHandler";
	private WeaveApi.UpdateCallback mCallback = null;
	
	public GetFullLinkedInProfileResponseHandler(WeaveApi.UpdateCallback callback) {
		super();
		mCallback = callback;
	}
	
    /**
     * json is dereferenced for logging, so it must be non-null; the callback receives the same
     * object unchanged.
     */
    public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {
    	LOG.d(TAG,"webservice success");		
		LOG.v(TAG,"json:"+json.toString());
		if (mCallback != null) mCallback.onSuccess(json);			
    }

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
		LOG.d(TAG,"onSuccess()");
		onSuccessEx(statusCode, headers, json);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		LOG.d(TAG,"onSuccess()");
		JSONObject json = null;
		try {
			LOG.d(TAG,"return = " + response);
			json = new JSONObject(response);
		} catch (Exception e) {
			// An unparseable response is a failure.
			onFailure(statusCode, headers, response, e);
			// Returning keeps onSuccessEx from running with a null object after the failure has
			// been reported.
			return;
		}
		onSuccessEx(statusCode, headers, json);
	}	

	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseBody, Throwable e) {
		LOG.w(TAG,"webservice failed!",e);
		Assert.isNotNull(mCallback);
		Assert.isNotNull(responseBody);

		String errorMessage = null;
		// The message chosen here is only written to the log; the callback gets onFailure(null)
		// whatever the body.
		if (responseBody != null)
			errorMessage = responseBody;
		else 
			errorMessage = e.getMessage();

		if (mCallback != null) {
			LOG.e(TAG,"failed with:"+errorMessage);
			mCallback.onFailure(null);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONArray errorResponse) {
		LOG.w(TAG,"onFailure()");
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONObject errorResponse) {
		LOG.w(TAG,"onFailure()");
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}	
}
