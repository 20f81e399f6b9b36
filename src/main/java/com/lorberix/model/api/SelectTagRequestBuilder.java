/*
 * Builds the request body that links a tag to a user: {"u_id":userId, "t_id":tagId} in a
 * StringEntity with the library's default charset. An unset id is left out of the JSON, and an
 * encoding failure makes build return null.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTagRequestBuilder {
	private static final String TAG = "SelectTagRequestBuilder";

	private String mUserId;
	private String mTagId;

	public void setUserId(String userId){
		mUserId = userId;
	}

	public void setTagId(String tagId){
		mTagId = tagId;
	}

	public StringEntity build() {
		JSONObject json = new JSONObject();
		try{
			json.put("u_id", mUserId);
			json.put("t_id", mTagId);
		}catch(JSONException e){
			LOG.w(TAG, "Exception", e);
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(json.toString());
		} catch (UnsupportedEncodingException e) {
			LOG.w(TAG, "Exception", e);
		}

		return entity;		
	}
}
