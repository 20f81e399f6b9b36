/*
 * Builds the body of a tracking event. An action name with optional parameters is wrapped as
 * {"act":{...}}, together with the stored user id, the stored location and the device identifiers
 * held by the application. The setters return the builder for chaining. build reads the local
 * store when it runs, so the id and location are whatever is saved at that moment. Any failure
 * makes build return null.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;
import com.lorberix.LocalStore;
import com.lorberix.WeaveApplication;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackRequestBuilder {
    private static final String TAG = "TrackRequestBuilder";
    private JSONObject mJsonParams;
    private String mAction;
    private WeaveApplication mApp;

    public TrackRequestBuilder(WeaveApplication app){
        mApp = app;
    }

    public TrackRequestBuilder setAction(String action){
        mAction = action;
        return this;
    }

    public TrackRequestBuilder setJsonParams(JSONObject jsonParams){
        mJsonParams = jsonParams;
        return this;
    }

    public StringEntity build() {
        try{
            JSONObject jsonUser = buildJsonUser(mAction, mJsonParams);    		
            // The one-argument StringEntity uses the library's default charset.
            return new StringEntity(jsonUser.toString());
        }catch(UnsupportedEncodingException e){
            LOG.e(TAG, "Exception", e);
        }catch(JSONException e){
            LOG.e(TAG, "Exception", e);
        }
        return null;
    }

    private JSONObject buildJsonUser(String strAction, JSONObject jsonParam) throws JSONException{

        JSONObject jsonTrack = new JSONObject();
        JSONObject jsonUser = new JSONObject();
        // Both are loaded again on every build, so no user or location data is cached in the
        // builder.
        LocalStore.UserData userData = mApp.localstore.loadUserData();
        LocalStore.Location locData = mApp.localstore.loadLocation();

        jsonTrack.put("action", strAction);
        // With no params the "params" key is left out rather than sent as JSON null.
        if (jsonParam != null)
            jsonTrack.put("params", jsonParam);
        jsonTrack.put("user_id", userData.id);
        jsonTrack.put("latitude", locData.latitude);
        jsonTrack.put("longitude", locData.longitude);
        jsonTrack.put("installation_id", mApp.mParseInstallId);
        jsonTrack.put("vendor_identifier", mApp.mDeviceId);

        // Example result:
        // {"act":{"action":"open","user_id":...,"latitude":...,"longitude":...,"installation_id":...,"vendor_identifier":...}}.
        jsonUser.put("act", jsonTrack);

        return jsonUser;
    }
}
