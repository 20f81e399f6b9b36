/*
 * Parses the filter-settings reply into tag groups plus a radius and two hide flags, and hands
 * them to the filters callback. It relies on the base handler to route every success shape into
 * parseJson and every failure to the callback's onFailure.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;
import com.lorberix.model.Tag;
import com.lorberix.model.TagGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFiltersResponseHandler extends BasicResponseHandler {

	private static final String TAG = "GetFiltersHandler";
	/**
	 * The same callback is given to the base class for failures and is kept here under its own
	 * type for onSuccess.
	 */
	private WeaveApi.FiltersCallback mCallback;
	
	public GetFiltersResponseHandler(WeaveApi.FiltersCallback callback) {
		super(callback);
		mCallback = callback;
	}
	
	@Override
	protected void parseJson(int statusCode, Header[] headers,
			JSONObject json) {
		try {
			if (json == null) throw new JSONException("The reply is no JSON object");
			String response = json.getString("status");
			if (response.equalsIgnoreCase("success")) {
				List<TagGroup> groups = new ArrayList<TagGroup>();
				JSONArray jsonGroups = json.getJSONArray("data");
				for (int i = 0; i < jsonGroups.length(); i++) {
					JSONObject jsonGroup = jsonGroups.getJSONObject(i);
					TagGroup group = new TagGroup();
					String name = jsonGroup.getString("group_name");
					// Group names are upper-cased with the English locale, so the result does not
					// depend on the device language.
					group.setName(name.toUpperCase(Locale.ENGLISH));
					
					JSONArray jsonTags = jsonGroup.getJSONArray("tags");
					List<Tag> tags = new ArrayList<Tag>();
					for (int j = 0; j < jsonTags.length(); j++) {
						JSONObject jsonTag = jsonTags.getJSONObject(j);
						Tag tag = new Tag();
						int id  = jsonTag.getInt("tag_id");
						tag.setId(id);
						String tagName = jsonTag.getString("name");
						tag.setName(tagName);
						boolean on = jsonTag.getBoolean("on");
						tag.setOn(on);
						tags.add(tag);
					}
					group.setTags(tags);
					groups.add(group);
				}
				
				// A missing field anywhere (in a group, a tag or these top-level values) aborts
				// the whole parse and reports "Exception parsing json"; no partial groups are
				// delivered.
				String radius = json.getString("radius");
				boolean hideFriends = json.getBoolean("hide_f");
				boolean hidePast = json.getBoolean("hide_p");
				if (mCallback != null) mCallback.onSuccess(radius, groups,
						hideFriends, hidePast);
			} else {
				if (mCallback != null) mCallback.onFailure(null);
			}
		} catch (JSONException e) {
			LOG.w(TAG,"Exception: ",e);
			if (mCallback != null) mCallback.onFailure("Exception parsing json");
		}
	}

}
