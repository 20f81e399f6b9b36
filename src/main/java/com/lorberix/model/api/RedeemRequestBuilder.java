/*
 * Builds a JSON request body {"id", "code"} from a user id and invite code. Both puts share one
 * try, so a failure on the first put skips the second.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRequestBuilder {
	private final static String TAG = "RedeemRequestBuilder";
	private String mUserId;
	private String mInvite;

	public RedeemRequestBuilder() {
	}

	public void setUserId(String userid) {
		mUserId = userid;
	}

	public void setInviteCode(String invite) {
		mInvite = invite;
	}

	public StringEntity build() {
		JSONObject jsonUser = new JSONObject();
		StringEntity entity = null;

		try {
			jsonUser.put("id", mUserId);
			jsonUser.put("code", mInvite);
		} catch (JSONException e) {
			LOG.w(TAG, "Exception", e);
		}

		try {
			// No charset is passed here, so the entity uses HttpCore's default charset rather than
			// UTF-8.
			entity = new StringEntity(jsonUser.toString());
		} catch (UnsupportedEncodingException e) {
			LOG.w(TAG, "Exception", e);
		}

		// Null when creating the entity failed.
		return entity;
	}
}
