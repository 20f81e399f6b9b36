/*
 * Maps the reply of the select-tag call onto a WeaveApi.SimpleCallback. Object, array and String
 * success bodies all end in parseJson, which calls onSuccess only when "status" equals "success",
 * ignoring case. Any other status calls onFailure(null), and a missing reply or status calls
 * onFailure("Exception parsing json"). Every HTTP failure overload ends in the String onFailure,
 * which calls onFailure(null).
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTagResponseHandler extends JsonHttpResponseHandler {
	
	private static final String TAG = "SelectTagResponseHandler";
	/**
	 * May be null; each path checks it before calling, so with no callback the outcome is dropped.
	 */
	private WeaveApi.SimpleCallback mCallback;
	
	public SelectTagResponseHandler(WeaveApi.SimpleCallback callback) {
		super();
		mCallback = callback;		
	}
	
    /**
     * A null json (a reply that is no JSON object) is reported as a parse failure.
     */
    private void parseJson(int statusCode, Header[] headers, JSONObject json){
        try {	
            if (json == null) throw new JSONException("The reply is no JSON object");
            // A missing "status" throws JSONException, caught below. Example: {"status":"Success"}
            // calls onSuccess; {"status":"used"} calls onFailure(null).
            String response = json.getString("status");       

            if (response.equalsIgnoreCase("success")){
                if (mCallback != null){
                    mCallback.onSuccess();
                }
            }else{		
                if (mCallback != null){
                    mCallback.onFailure(null);
                }
            }
        }catch (JSONException e) {	
            LOG.w(TAG, "Exception: " ,e);
            if (mCallback != null){
                mCallback.onFailure("Exception parsing json");
            }
        }					
    }
	
	//handle json as arrays
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
    	// An array has no status field, so null is passed and the reply counts as a parse failure.
    	parseJson(statusCode, headers, null);
    }
    
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {		
        parseJson(statusCode, headers, json);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {	
        JSONObject json = null;
        try{
            // An unparsable body leaves json null, which parseJson reports as a failure.
            json = new JSONObject(response);
        }catch(JSONException e){
            LOG.w(TAG, "Exception", e);
        }
        parseJson(statusCode, headers, json);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {	
        LOG.d(TAG, "redeem tag webservice failed!");
        // The error body only decides whether the throwable is logged; it is not passed to the
        // callback.
        if (responseString != null){
            LOG.w(TAG, "Exception", error);
        }
        if (mCallback != null){
            mCallback.onFailure(null);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
            JSONArray errorResponse) {
        // Object and array error bodies are turned into strings and sent to the String overload so
        // all failures share one path.
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null,error);	
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
            JSONObject errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null,error);	
    }
}
