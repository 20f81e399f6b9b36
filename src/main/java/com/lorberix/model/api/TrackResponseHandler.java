/*
 * Logs the outcome of a tracking web-service call. Both success overloads feed onSuccessEx, which
 * reads the reply's "status" field. All failure overloads end in the String onFailure overload.
 * Nothing is passed back to a caller; the handler only writes log lines.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackResponseHandler extends JsonHttpResponseHandler {

    private static final String TAG = "TrackResponseHandler";

    public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {

        LOG.i(TAG, "webservice update success");

        try {
            // The match ignores case, so "SUCCESS" counts; a missing "status" key throws and is
            // logged in the catch below.
            if (json.getString("status").equalsIgnoreCase("success")) {
                LOG.v(TAG, "Tracking succeeded.");
            } else {
                LOG.w(TAG, "Tracking failed.");
            }

        } catch(JSONException ex) {
            LOG.w(TAG, "Tracking failed.", ex);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
        onSuccessEx(statusCode, headers, json);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String body) {

        try {
            // A raw text body is parsed here so it reaches the same status check as an object
            // body; a body that will not parse is logged and goes no further.
            JSONObject json = new JSONObject(body);
            onSuccessEx(statusCode, headers, json);

        } catch(JSONException e) {
            LOG.w(TAG, "Tracking failed.", e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
        LOG.w(TAG, "Tracking failed", e);
        if(errorResponse!=null) {
            LOG.w(TAG, errorResponse);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray jsonArray) {
        // Array and object error bodies are turned into strings so a single overload does all
        // failure logging.
        onFailure(statusCode, headers, (jsonArray != null) ? jsonArray.toString() : null, e);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject json) {
        onFailure(statusCode, headers, (json != null) ? json.toString() : null, e);
    }
}
