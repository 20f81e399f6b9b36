/*
 * Checks replies to an SMS-invite tracking call and logs those that do not report success. Every
 * success overload funnels into parseJson, which expects a JSON object whose "status" is "success"
 * in any case and logs anything else. The failure overloads funnel into the String onFailure
 * overload. No caller is notified, so outcomes show only in the log.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackSmsInviteResponseHandler extends JsonHttpResponseHandler {

    private static final String TAG = "TrackSmsInviteHandler";

    public TrackSmsInviteResponseHandler() { super(); }

    private void parseJson(int statusCode, Header[] headers, JSONObject json) {

        try {
            // Throwing here sends a null reply to the same catch and log line as a missing
            // "status" key.
            if (json == null) throw new JSONException("The reply is no JSON object");
            String response = json.getString("status");

            // A success reply returns without logging; only other values, such as "error", reach
            // the warning.
            if(response.equalsIgnoreCase("success")) {
                return;
            } else {
                LOG.w(TAG, "Returned fail");
            }
        } catch(JSONException ex) {
            LOG.w(TAG, "Exception: ", ex);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
        // An array body is passed on as null, which parseJson logs as a parse failure.
        parseJson(statusCode, headers, null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
        parseJson(statusCode, headers, json);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String body) {
        JSONObject json = null;

        try {
            json = new JSONObject(body);
        } catch(JSONException ex) {
            LOG.w(TAG, "Exception", ex);
        }

        // A body that fails to parse leaves json null, which parseJson logs the same way as an
        // array body.
        parseJson(statusCode, headers, json);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
        LOG.d(TAG, "webservice failed!");
        // The exception is logged only when the server sent an error body; with a null body just
        // the debug line is written.
        if(errorResponse!=null) {
            LOG.w(TAG, "Exception", e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray jsonArray) {
        // Array and object bodies become strings so both reach the single String overload.
        onFailure(statusCode, headers, (jsonArray != null)? jsonArray.toString() : null, e);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject json) {
        onFailure(statusCode, headers, (json != null)? json.toString() : null, e);
    }
}
