/*
 * Builds the JSON request body for saving a user's filter settings from values given through the
 * setters, which must all be called before build. The result has the shape {"id":...,
 * "hide_p":0|1, "hide_f":0|1, "radius":..., "t_ids":[...]} wrapped in a StringEntity.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;
import com.lorberix.model.Tag;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveFiltersEntityBuilder {
    private static final String TAG = "SaveFiltersBuilder";

    private String mUserId;
    private String mRadius;
    private boolean mHidePassed;
    private boolean mHideFriends;
    /**
     * build iterates this collection directly, so setTags must be called first.
     */
    private Collection<Tag> mTags;

    public void setUserId(String userId){
        mUserId = userId;
    }

    public void setTags(Collection<Tag> tags){
        mTags = tags;
    }
    
	public StringEntity build() {
		JSONObject json = new JSONObject();
		try{
			// Each key has its own try, so a failure on one key is logged and the other keys are
			// still written. org.json drops a key whose value is null, so an unset id or radius is
			// absent from the body.
			json.put("id", mUserId);
		}catch(JSONException e){
			LOG.w(TAG, "Exception", e);
		}
		try{
			// Booleans go out as integers: true becomes 1, false becomes 0.
			json.put("hide_p", mHidePassed ? 1 : 0);
		}catch(JSONException e){
			LOG.w(TAG, "Exception", e);
		}
		try{
			json.put("hide_f", mHideFriends ? 1 : 0);
		}catch(JSONException e){
			LOG.w(TAG, "Exception", e);
		}
		try{
			json.put("radius", mRadius);
		}catch(JSONException e){
			LOG.w(TAG, "Exception", e);
		}
		
		List<Integer> tagIds = new ArrayList<Integer>();
		for (Tag tag : mTags){
			// Only tags whose getOn() is true are sent; e.g. tags 3 (on), 5 (off) and 7 (on) give
			// "t_ids":[3,7].
			if (tag.getOn()){
				tagIds.add(Integer.valueOf(tag.getId()));
			}
		}
		
		try{
			JSONArray jsonTags = new JSONArray(tagIds);			
			json.put("t_ids", jsonTags);
		}catch(JSONException e){
			LOG.w(TAG, "Exception", e);
		}
		StringEntity entity = null;
		try {
			// The one-argument StringEntity uses the library's default charset; an encoding
			// failure makes build return null.
			entity = new StringEntity(json.toString());
		} catch (UnsupportedEncodingException e) {
			LOG.w(TAG, "Exception", e);
		}
		
		return entity;		
	}

    public void setRadius(String radius) {
        mRadius = radius;
    }

    public void setHideFriends(boolean hideFriends) {
        mHideFriends = hideFriends;
    }

    public void setHidePassed(boolean hidePassed) {
        mHidePassed = hidePassed;
    }

}
