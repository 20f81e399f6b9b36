/*
 * Maps the reply to a full-profile save onto a WeaveApi.SaveCallback. Object bodies and String
 * bodies both reach onSuccessEx. It calls onSuccess(json) when "status" is "success" in any case,
 * and otherwise calls onFailure with the reply itself so the caller can inspect it. A missing or
 * unparsable reply and every HTTP failure call onFailure(null), so a null argument means there was
 * no usable reply.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveFullProfileResponseHandler extends JsonHttpResponseHandler{
    private static final String TAG = "SaveFullProfileResponseHandler";
    private WeaveApi.SaveCallback mCallback;

    public SaveFullProfileResponseHandler(WeaveApi.SaveCallback callback) {
        super();
        mCallback = callback;
    }

    /**
     * Public, so it can also be called directly with a reply that is already parsed.
     */
    public void onSuccessEx(int statusCode, Header[] headers, JSONObject json){
        LOG.d(TAG, "webservice full profile success");

        try {	
            if (json == null) throw new JSONException("The reply is no JSON object");
            LOG.d(TAG, "json" + json.toString());

            // A missing "status" throws JSONException and ends in onFailure(null), not in
            // onFailure with the reply.
            String response = json.getString("status");


            if (response.equalsIgnoreCase("success")){
                if (mCallback != null){
                    mCallback.onSuccess(json);
                }
            }else{	
                LOG.e(TAG, "webservice full profile returned failure: " + response);
                if (mCallback != null){
                    // Unlike the parse-failure path, this passes the whole reply, e.g.
                    // {"status":"error", ...}, to the callback.
                    mCallback.onFailure(json);	
                }
            }

        }catch (JSONException e) {
            if (mCallback != null){
                mCallback.onFailure(null);
            }
        }	
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {	
        onSuccessEx(statusCode, headers, json);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {	
        JSONObject json = null;
        try{
            // A parse failure leaves json null, which onSuccessEx reports as a failure.
            json = new JSONObject(response);
        }catch(Exception e){

        }
        onSuccessEx(statusCode, headers, json);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
        // Every HTTP failure gives onFailure(null); neither the status code nor the error body
        // reaches the callback.
        LOG.e(TAG, "webservice full profile failed with status:" + statusCode + error);
        if (mCallback != null){
            mCallback.onFailure(null);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
            JSONArray errorResponse) {
        // Object and array error bodies are turned into strings and sent to the String overload.
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null,error);	
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
            JSONObject errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null,error);	
    }
}
