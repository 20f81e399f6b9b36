/*
 * Builds a UTF-8 JSON body {"id", "text"} from a user id and blurb. A field whose setter was never
 * called is omitted, because org.json drops null values.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveBlurbRequestBuilder {
	private final static String TAG = "SaveBlurbRequestBuilder";
	private String mUserId;
	private String mBlurb;
	
	public SaveBlurbRequestBuilder() {
	}
	
	public void setUserId(String id) {
		mUserId = id;
	}
	
	public void setBlurb(String blurb) {
		mBlurb = blurb;
	}

	public StringEntity build() {
        JSONObject jsonResult = new JSONObject();
        StringEntity entity = null;
 
		try {
			jsonResult.put("id", mUserId);
		} catch (JSONException exception) {
			LOG.w(TAG, "Exception", exception);
		}
		
		try {
			// The blurb is sent under the key "text".
			jsonResult.put("text", mBlurb);
		} catch (JSONException exception) {
			LOG.w(TAG, "Exception", exception);
		}
 
		try {
			// UTF-8 keeps non-ASCII blurb text intact.
			entity = new StringEntity(jsonResult.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.w(TAG, "Exception", e);
		}
        
        // Null when creating the entity failed.
        return entity;
	}
}
