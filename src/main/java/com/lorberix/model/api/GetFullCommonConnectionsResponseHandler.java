/*
 * Reads the reply to a full common-connections request and hands the callback a list of Person
 * objects. Object and text replies go through onSuccessEx, which checks the status and converts
 * each entry of the data array with the shared converter. Every failure overload ends in the
 * String-body onFailure, which passes a message on. The callback may be null, in which case
 * results are only logged.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.Assert;
import com.lorberix.LOG;
import com.lorberix.model.Person;
import com.lorberix.model.WeavePersonFromJsonConverter;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFullCommonConnectionsResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = "GetCommonConnections";
	private WeaveApi.GetFullCommonConnectionsCallback mCallback = null;
	/**
	 * Created once per handler and reused for every entry of the reply.
	 */
	private final WeavePersonFromJsonConverter mConverter;
	
	public GetFullCommonConnectionsResponseHandler(WeaveApi.GetFullCommonConnectionsCallback callback) {
		super();
		mCallback = callback;
		mConverter = new WeavePersonFromJsonConverter();
	}

	
    public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {
    	LOG.d(TAG,"webservice getFullCommonConnections success");		
		try {
			// A null reply, a missing status or a missing data array ends in the outer catch, and
			// the callback gets the exception message.
			if (json == null) throw new JSONException("The reply is no JSON object");
			LOG.v(TAG,"json:"+json.toString());
			String response = json.getString("status");
			// Status is compared without case; any other value is passed on as the failure
			// message.
			if (response.equalsIgnoreCase("success")) {
				JSONArray array = json.getJSONArray("data");
				LOG.v(TAG,"getfullcommonconnections returned jsonarray: " +array.toString());
				
				// create ArrayList
				ArrayList<Person> connectionsArray = new ArrayList<Person>();
				// A JSONException, from an entry that is not an object or from the conversion,
				// stops the loop. The people converted before it are still reported as success.
				try {
					for (int i=0; i < array.length(); i++) {
						JSONObject user = array.getJSONObject(i);
						Person p = mConverter.parsePerson(user);
						connectionsArray.add(p);
					}
				}catch (JSONException e) {
					LOG.w(TAG,"Exception", e);
				}					
				if (mCallback != null)
					mCallback.onSuccess(connectionsArray);
				
			} else {
				LOG.e(TAG,"getFullCommonConnections failed with response="+response);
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
		LOG.d(TAG,"getFullCommonConnections: onSuccess()");
		onSuccessEx(statusCode, headers, json);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		LOG.d(TAG,"getFullCommonConnections: onSuccess()");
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
		LOG.d(TAG,"getFullCommonConnections webservice failed!");
		Assert.isNotNull(mCallback);
		Assert.isNull(responseBody);

		// An error body, turned into text by the overloads below, is preferred as the message;
		// without one the throwable's message is used, so e must be non-null then.
		if (responseBody != null)
			errorMessage = responseBody;
		else
			errorMessage = e.getMessage();

		if (mCallback != null) {
			LOG.w(TAG,"getFullCommonConnections failed with:"+errorMessage);
			mCallback.onFailure(errorMessage);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONArray errorResponse) {
		LOG.d(TAG,"getFullCommonConnections: onFailure()");
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONObject errorResponse) {
		LOG.d(TAG,"getFullCommonConnections: onFailure()");
		String responseBody = null;
		if (errorResponse != null) {
			responseBody = errorResponse.toString();
		}
		onFailure(statusCode, headers, responseBody, throwable);
	}	
}
