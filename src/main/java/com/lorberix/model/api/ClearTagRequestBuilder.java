/*
 * Builds the body of a clear-tag request: a JSON object whose only field u_id holds the user id
 * set beforehand, wrapped as an HTTP string entity.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ClearTagRequestBuilder {
	private static final String TAG = "ClearTagRequestBuilder";
	
	private String mUserId;
	
	public void setUserId(String userId) { mUserId = userId; }
	
	public StringEntity build() {
		JSONObject msg = new JSONObject();
		StringEntity data = null;
		try {
			msg.put("u_id", mUserId);
		} catch(JSONException e) { LOG.w(TAG,"Exception",e); }
    	try {
			// The result is null if the entity cannot be created, so callers must allow for a null
			// body.
			data = new StringEntity(msg.toString());
		} catch (UnsupportedEncodingException e) { LOG.w(TAG,"Exception",e); }
    				
    	return data;

	}
    
}
