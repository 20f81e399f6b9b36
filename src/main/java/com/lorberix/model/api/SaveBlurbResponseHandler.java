/*
 * Turns the server's reply to a blurb save into one call on a WeaveApi.SimpleCallback. The
 * JsonHttpResponseHandler base picks an onSuccess or onFailure overload by HTTP outcome and body
 * type. Every success overload ends in parseJson, and every failure overload ends in the String
 * onFailure. Success is reported only when the reply's "status" field equals "success", ignoring
 * case.
 */
package com.lorberix.model.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.lorberix.LOG;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveBlurbResponseHandler extends JsonHttpResponseHandler {

    @SuppressWarnings("unused")
    private static final String TAG = "SaveBlurbResponseHandler";
    /**
     * May be null; every path checks it before calling, so with no callback the result is simply
     * dropped.
     */
    private WeaveApi.SimpleCallback mCallback;

    public SaveBlurbResponseHandler(WeaveApi.SimpleCallback callback) {
        super();
        mCallback = callback;
    }

    /**
     * A null json (a reply that is no JSON object) is reported as a parse failure.
     */
    private void parseJson(int statusCode, Header[] headers, JSONObject json){
        try {	
            if (json == null) throw new JSONException("The reply is no JSON object");
            // A missing "status" makes getString throw JSONException, which the catch reports as
            // "Exception parsing json". Example: {"status":"SUCCESS"} calls onSuccess, while
            // {"status":"error"} calls onFailure(null).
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
    
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
    	// A JSON array body cannot carry a status field, so null is passed on and the reply is
    	// reported as a parse failure.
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
            // A body that is not a JSON object leaves json null, so parseJson reports a parse
            // failure rather than an HTTP failure.
            json = new JSONObject(response);
        }catch(JSONException e){
            LOG.w(TAG, "Exception", e);
        }
        parseJson(statusCode, headers, json);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {	
        LOG.d(TAG, "webservice failed!");
        // The error body only decides whether the throwable is logged; the callback always gets
        // onFailure(null) with no message.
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
        // Array and object error bodies are turned into strings and sent to the String overload,
        // so all failures share one path.
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null,error);	
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error,
            JSONObject errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null,error);	
    }
}
