/*
 * Turns a redeem-invite reply into a Group for WeaveApi.RedeemCallback. All three success
 * overloads funnel into parseJson, with arrays and unparsable strings arriving as null. A usable
 * reply has status "success" and a "tag" object holding non-null "tag_id" and "name"; these become
 * the group's id and name. Each other case reports a failure with a reason string. The JSON
 * failure overloads serialise their body and converge on the string overload, which reports a null
 * reason.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;
import com.lorberix.model.Group;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = "RedeemResponseHandler";
	/**
	 * These texts are handed to the callback as the failure reason.
	 */
	private static final String REDEEM_NO_TAG_ID_ERROR = "No tag id found in response for redeem post";
	private static final String REDEEM_NO_TAG_NAME_ERROR = "No tag name found in response for redeem post";
	private static final String REDEEM_NO_TAG_ERROR = "No tag found in response for redeem post";

	private WeaveApi.RedeemCallback mCallback;

	public RedeemResponseHandler(WeaveApi.RedeemCallback callback) {
		mCallback = callback;
	}

	/**
	 * A non-"success" status, a reply that is no JSON object and missing tag data all fail early.
	 */
	private void parseJson(int status, Header[] headers, JSONObject json) {
		// Filled in step by step and handed over only after every check has passed.
		Group group = new Group();
		try {
			if (json == null) throw new JSONException("The reply is no JSON object");
			String response = json.getString("status");

			if (response.equalsIgnoreCase("success")) {
				// isNull is true both for a missing key and for an explicit JSON null.
				if (json.isNull("tag")) {
					if (mCallback != null) {
						LOG.w(TAG, REDEEM_NO_TAG_ERROR);
						mCallback.onFailure(REDEEM_NO_TAG_ERROR);
					}
					return;
				}

				// getJSONObject throws if "tag" is not an object (for example a plain string).
				// That case reaches the catch and reports "Exception parsing json".
				JSONObject jsonGroup = json.getJSONObject("tag");

				if (jsonGroup.isNull("tag_id")) {
					LOG.w(TAG, REDEEM_NO_TAG_ID_ERROR);
					if (mCallback != null) {
						mCallback.onFailure(REDEEM_NO_TAG_ID_ERROR);
					}
					return;
				}
				// The tag id is read as a string even if the server sends a number.
				String id = jsonGroup.getString("tag_id");
				group.setId(id);

				String name;
				// A missing name fails too and returns, so onSuccess is not called.
				if (!jsonGroup.isNull("name")) {
					name = jsonGroup.getString("name");
					group.setName(name);
				} else {
					LOG.w(TAG, REDEEM_NO_TAG_NAME_ERROR);
					if (mCallback != null) {
						mCallback.onFailure(REDEEM_NO_TAG_NAME_ERROR);
					}
					return;
				}
			} else {
				LOG.w(TAG, "redeem failed with response=" + response);
				if (mCallback != null) {
					mCallback.onFailure(response);
				}
				return;
			}
		} catch (JSONException e) {
			LOG.w(TAG, "Exception: ", e);
			if (mCallback != null) {
				mCallback.onFailure("Exception parsing json");
			}
			return;
		}

		// Reached only when the try finished without returning: the status was "success" and the
		// tag had an id and a name.
		if (mCallback != null) {
			mCallback.onSuccess(group);
		}
	}

	@Override
	public void onSuccess(int status, Header[] headers, JSONArray json) {
		parseJson(status, headers, null);
	}

	@Override
	public void onSuccess(int status, Header[] headers, JSONObject json) {
		parseJson(status, headers, json);
	}

	@Override
	public void onSuccess(int status, Header[] headers, String response) {
		JSONObject json = null;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {
			LOG.w(TAG, "Exception", e);
		}
		parseJson(status, headers, json);
	}

	@Override
	public void onFailure(int status, Header[] headers, String errorResponse, Throwable error) {
		LOG.d(TAG, "redeem tag webservice failed!");
		// The Throwable is logged only when the server sent a body with the failure.
		if (errorResponse != null) {
			LOG.w(TAG, "Exception", error);
		}
		if (mCallback != null) {
			mCallback.onFailure(null);
		}
	}

	@Override
	public void onFailure(int status, Header[] headers, Throwable error, JSONArray array) {
		String string = null;
		if (array != null) {
			string = array.toString();
		}

		onFailure(status, headers, string, error);
	}

	@Override
	public void onFailure(int status, Header[] headers, Throwable error, JSONObject obj) {
		String string = null;
		if (obj != null) {
			string = obj.toString();
		}

		onFailure(status, headers, string, error);
	}
}
