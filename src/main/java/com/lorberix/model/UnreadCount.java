package com.lorberix.model;

import android.content.Context;

import com.lorberix.LOG;
import com.lorberix.WeaveApplication;
import com.lorberix.model.api.WeaveApi;

import org.json.JSONObject;

/**
 * Fetches the user's unread count from the API and reports it through UnreadCallback.
 */
public class UnreadCount {
    /**
     * Common logging tag
     */
    public static final String TAG = "UnreadCount";

    /* Weave api client */
    private WeaveApi mWeaveAPI = null;

    private Context mContext = null;

    public UnreadCount(Context appContext) {
        super();

        mContext = appContext;
        // The passed Context must be the WeaveApplication itself, or this cast throws.
        mWeaveAPI = ((WeaveApplication)mContext).weaveApi;
    }

    public interface UnreadCallback {
        public void onComplete(int n);
        public void onFailure(String message);
    }

    public void Load(String userID, final UnreadCallback callback) {

        mWeaveAPI.getUnreadCount(userID, new WeaveApi.UpdateCallback() {
            @Override
            public void onSuccess(JSONObject jobj) {
                LOG.d(TAG, "starting onSuccess.");
                int unreadCount = 0;
                try {
                    LOG.v(TAG, "json: " + jobj.toString());

                    String status = jobj.getString("status");
                    // The status is compared without regard to case. Any other status is handed to
                    // onFailure as the message.
                    if (status.compareToIgnoreCase("success") == 0) {
                        // The unread count is read from "data" as an int. A missing or non-numeric
                        // value lands in the catch below.
                        unreadCount = jobj.getInt("data");
                        callback.onComplete(unreadCount);
                    }
                    else {
                        callback.onFailure(status);
                    }

                }
                catch(Exception e) {
                    LOG.e(TAG, "error parsing json object from suggestion list. skipping this object");
                    e.printStackTrace();
                    // Any parse error, a missing "status" included, becomes a failure carrying the
                    // exception message.
                    callback.onFailure(e.getMessage());
                }

            }

            @Override
            public void onFailure(JSONObject jobj) {
                LOG.e(TAG,"failed on Weave get unread count call.");
                String error = null;
                // The failure payload may be null. The callback then gets a null message.
                if (jobj != null) error = jobj.toString();
                callback.onFailure(error);
            }
        });
    }
}
