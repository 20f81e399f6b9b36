/*
 * Collects string key/value pairs through add and turns them into a flat JSON object body through
 * build. Adding a key again replaces its earlier value. Key order in the JSON follows HashMap
 * iteration, not the order of add calls.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class StringEntityBuilder {
	HashMap<String, String> mMap;
	private static final String TAG = null;

	public StringEntityBuilder(){
		mMap = new HashMap<String, String>();
	}

	public void add(String key, String val){
		mMap.put(key, val);
	}

	public StringEntity build() {
		JSONObject jsonObject = new JSONObject();
		for (String key : mMap.keySet()){
			try{
				// A null value makes org.json leave that key out; a failed put is logged and the
				// remaining keys are still written.
				jsonObject.put(key, mMap.get(key));
			}catch(JSONException e){
				LOG.e(TAG, "Exception", e);
			}
		}

		StringEntity stringEn = null;
		try {
			// Encoded as UTF-8; an encoding failure returns null.
			stringEn = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.w(TAG, "Exception", e);
		}
		return stringEn;
	}
}
