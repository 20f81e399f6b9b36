/*
 * Handles replies to a location update and reports them through the WeaveApi.UpdateCallback given
 * at construction, which may be null. Object and text replies both go to onSuccessEx. A "status"
 * equal to "success" in any case passes the reply to onSuccess, and any other status passes it to
 * onFailure. A missing reply or missing status gives onFailure(null). Transport failures are
 * logged and also end in onFailure(null).
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.Assert;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLocationResponseHandler extends JsonHttpResponseHandler {

    private static final String TAG = "UpdateLocationHandler";
    private WeaveApi.UpdateCallback mCallback;

    public UpdateLocationResponseHandler(WeaveApi.UpdateCallback callback) {
        super();
        this.mCallback = callback;
    }

    public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {

        // A null json, such as one left by a text body that would not parse, takes this branch
        // whenever Assert.isNotNull reports false.
        if(!Assert.isNotNull(json)) {
            if(mCallback != null)
                mCallback.onFailure(null);

            return;
        }

        LOG.d(TAG, "webservice location update success");

        try {
            LOG.v(TAG, "json" + json.toString());

            String response = json.getString("status");

            if(response.equalsIgnoreCase("success")) {
                if(mCallback != null)
                    mCallback.onSuccess(json);

            } else {
                LOG.e(TAG, "update failed with error: " + response);
                // The whole reply goes to the callback so it can read the server's error details;
                // only a missing status gives it null instead.
                if (mCallback != null)
                    mCallback.onFailure(json);
            }

        } catch(JSONException ex) {
            if(mCallback != null)
                mCallback.onFailure(null);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
        onSuccessEx(statusCode, headers, json);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String body) {
        JSONObject json = null;

        try {
            // Any exception during parsing is caught and leaves json null, which onSuccessEx
            // reports as a failure.
            json = new JSONObject(body);
        } catch(Exception ex) {
            LOG.w(TAG, "Exception", ex);
        }

        onSuccessEx(statusCode, headers, json);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
        LOG.w(TAG, "webservice location update failed with exception: ", e);
        if(errorResponse != null) {
            LOG.w(TAG, errorResponse);
        }

        if(mCallback != null)
            mCallback.onFailure(null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray jsonArray) {
        onFailure(statusCode, headers, (jsonArray != null) ? jsonArray.toString() : null, e);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject json) {
        onFailure(statusCode, headers, (json != null) ? json.toString() : null, e);
    }
}
