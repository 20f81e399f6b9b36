/*
 * Reads the reply to a common-connections request and hands the callback a list of picture URLs
 * and a count. Object and text replies go through onSuccessEx, which checks the status field, then
 * reads picture_urls and count. Every failure overload turns any error body into text and ends in
 * the String-body onFailure, which passes a message on. The callback may be null.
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

public class GetCommonConnectionsResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = "GetCommonConnections";
	private WeaveApi.GetCommonConnectionsCallback mCallback = null;
	
	public GetCommonConnectionsResponseHandler(WeaveApi.GetCommonConnectionsCallback callback) {
		super();
		mCallback = callback;
	}

	
    /**
     * A null reply or a missing status, picture_urls or count field lands in the outer catch and
     * reports the exception message. A status other than success reports the status text itself.
     */
    public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {
    	LOG.d(TAG,"webservice getCommonConnections success");		
		try {
			if (json == null) throw new JSONException("The reply is no JSON object");
			LOG.v(TAG,"json:"+json.toString());
			String response = json.getString("status");
			if (response.equalsIgnoreCase("success")) {
				JSONArray array = json.getJSONArray("picture_urls");
				LOG.v(TAG,"getcommonconnections returned jsonarray: " +array.toString());
				
				// The count is read from the reply rather than taken from the array length, so the
				// two may differ.
				Integer count = json.getInt("count");
				LOG.v(TAG,"count: " +count);
				
				// create ArrayList
				ArrayList<String> arrayList = new ArrayList<String>();
				// A JSONException inside the loop ends it early, but the callback still gets
				// success with the URLs collected up to that point.
				try {
					for (int i=0; i < array.length(); i++)
						arrayList.add(array.getString(i));
				}catch (JSONException e) {
					LOG.w(TAG,"Exception: ",e);
				}					
				if (mCallback != null )
					mCallback.onSuccess(arrayList,count);
				
			} else {
				LOG.e(TAG,"getCommonConnections failed with response="+response);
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
		LOG.d(TAG,"getCommonConnections: onSuccess()");
		onSuccessEx(statusCode, headers, json);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		LOG.d(TAG,"getCommonConnections: onSuccess()");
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
		LOG.d(TAG,"getCommonConnections webservice failed!");
		Assert.isNotNull(mCallback);
		Assert.isNull(responseBody);

		// An error body is preferred as the message; with no body the throwable's message is used,
		// so e must be non-null in that case.
		if (responseBody != null)
			errorMessage = responseBody;
		else
			errorMessage = e.getMessage();

		if (mCallback != null) {
			LOG.w(TAG,"getCommonConnections failed with:"+errorMessage,e);
			mCallback.onFailure(errorMessage);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONArray errorResponse) {
		LOG.d(TAG,"getCommonConnections: onFailure()");
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONObject errorResponse) {
		LOG.d(TAG,"getCommonConnections: onFailure()");
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}	
}
