/*
 * Handles replies to a user update and reports them to the WeaveApi.UpdateCallback supplied at
 * construction, which may be null. Object and text replies both reach onSuccessEx. It calls
 * onSuccess with the reply when "status" is "success" in any case, and onFailure with the reply
 * for any other status. A missing reply or status gives onFailure(null). Every failure overload
 * logs and ends in onFailure(null).
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResponseHandler extends JsonHttpResponseHandler {

    private static final String TAG = "UpdateResponseHandler";
    private WeaveApi.UpdateCallback mCallback;

    public UpdateResponseHandler(WeaveApi.UpdateCallback callback) {
        super();
        this.mCallback = callback;
    }

    public void onSuccessEx(int statusCode, Header[] headers, JSONObject json) {

        LOG.i(TAG, "webservice update success");

        try {
            // A text body that failed to parse arrives here as null and is reported as a failure
            // without being read.
            if (json == null) {          //failure!
                if(mCallback != null) {
                    mCallback.onFailure(null);
                }

                return;
            }

            LOG.d(TAG, "json" + json.toString());

            String response = json.getString("status");

            if(response.equalsIgnoreCase("success")) {
                if(mCallback != null) {
                    mCallback.onSuccess(json);
                }
            } else {
                LOG.w(TAG, "update failed with error: " + response);
                if(mCallback != null) {
                    mCallback.onFailure(json);
                }
            }

        } catch(JSONException ex) {
            if(mCallback != null) {
                mCallback.onFailure(null);
            }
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
            // Any parse exception is printed and leaves json null, which onSuccessEx turns into
            // onFailure(null).
            json = new JSONObject(body);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        onSuccessEx(statusCode, headers, json);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
        LOG.w(TAG, "webservice update failed with exception: ", e);
        if(errorResponse != null) {
            LOG.w(TAG, errorResponse);
        }
        // The callback does not see the error body here, even when one was logged; it always gets
        // null.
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
