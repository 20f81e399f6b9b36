/*
 * Reads the reply to a common-groups request and hands the callback the tag names and a count.
 * Object and text replies go through onSuccessEx. The failure overloads turn any error body into a
 * string and end in the String-body onFailure, which passes a message to the callback when one is
 * set.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.Assert;
import com.lorberix.LOG;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommonGroupsResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = "GetCommonGroups";
	private WeaveApi.GetCommonGroupsCallback mCallback = null;
	
	public GetCommonGroupsResponseHandler(WeaveApi.GetCommonGroupsCallback callback) {
		super();
		mCallback = callback;
	}

	

    public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {
    	LOG.d(TAG,"webservice success");
    	
		try {
			if (json == null) throw new JSONException("The reply is no JSON object");
			LOG.v(TAG,"json:"+json.toString());
			String response = json.getString("status");
			if (response.equalsIgnoreCase("success")) {
				// A missing tag_names array fails the whole reply through the outer catch.
				JSONArray jTags = json.getJSONArray("tag_names");		
				
				// create ArrayList
				ArrayList<String> tags = new ArrayList<String>();
				// A bad entry ends the loop early; the names read so far are still delivered.
				try {
					for (int i=0; i < jTags.length(); i++) {
						String tag = jTags.getString(i);
						tags.add(tag);
					}				
				}catch (JSONException e) {
					LOG.w(TAG,"Exception", e);
				}					
				
				// The count is read after the names, so if it is missing the parsed names are
				// dropped and the callback gets the exception message instead.
				int count = json.getInt("count");
				
				if (mCallback != null)
					mCallback.onSuccess(tags,count);
				
			} else {
				// Any status other than success, compared without case, is passed to the callback
				// as the failure message.
				LOG.e(TAG,"failed with response="+response);
				if (mCallback != null)
					mCallback.onFailure(response);
			}
		} catch (JSONException e) {
			LOG.w(TAG,"Exception",e);
			if (mCallback != null)
				mCallback.onFailure(e.getMessage());			
		}		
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
			json = new JSONObject(response);
		} catch (JSONException e) {
			LOG.w(TAG,"Exception",e);
		}
		onSuccessEx(statusCode, headers, json);
	}	

	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseBody, Throwable e) {
		String errorMessage = null;
		LOG.d(TAG,"webservice failed!");
		Assert.isNotNull(mCallback);
		Assert.isNull(responseBody);

		// For example, the JSON object error body {"error":"x"} arrives here as that text and
		// becomes the message. With no body the throwable's message is used, so e must be non-null
		// then.
		if (responseBody != null)
			errorMessage = responseBody;
		else
			errorMessage = e.getMessage();

		if (mCallback != null) {
			LOG.w(TAG,"failed with:"+errorMessage);
			mCallback.onFailure(errorMessage);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONArray errorResponse) {
		LOG.d(TAG,"onFailure()");
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONObject errorResponse) {
		LOG.d(TAG,"onFailure()");
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}	
}
