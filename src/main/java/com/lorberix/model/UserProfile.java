package com.lorberix.model;

import android.content.Context;

import com.lorberix.LOG;
import com.lorberix.WeaveApplication;
import com.lorberix.model.api.WeaveApi;

import java.util.List;

import org.json.JSONObject;

/**
 * Loads one user's profile, education and positions. The results are kept in fields for the
 * getters to read.
 */
public class UserProfile {
    /**
     * Common logging tag
     */
    public static final String TAG = "UserProfile";

    /* Weave api client */
    private WeaveApi mWeaveAPI = null;

    private Context mContext = null;

    private Person mPerson = null;
    private List<Person> mConnectionsArray = null;
    private List<DataEntry> mEducationArray = null;
    private List<DataEntry> mPositionArray = null;

    private final WeavePersonFromJsonConverter mConverter = new WeavePersonFromJsonConverter();

    /**
     * The Context must be the WeaveApplication, or the cast below throws.
     */
    public UserProfile(Context appContext) {
        super();

        mContext = appContext;
        mWeaveAPI = ((WeaveApplication)mContext).weaveApi;
    }

    public interface LoadCallback {
        public void onComplete();
    }

    /**
     * curId is not used. Only userId goes to the request.
     */
    public void load(String curId, String userId, final LoadCallback callback){

        mWeaveAPI.getUserProfile(userId, new WeaveApi.UpdateCallback() {
            @Override
            public void onSuccess(JSONObject jobj) {
                LOG.d(TAG, "starting onSuccess.");


                LOG.v(TAG, "json: " + jobj.toString());

                // Each of these may be null when its part of the response is missing or malformed.
                mPerson = mConverter.getUser(jobj);
                mEducationArray = mConverter.getEducation(jobj);
                mPositionArray = mConverter.getPositions(jobj);

                callback.onComplete();
            }

            @Override
            public void onFailure(JSONObject jobj) {
                LOG.e(TAG,"failed on Weave get matches call.");
                LOG.d(TAG,"releasing semaphore load");
                // onComplete is called on failure as well. Callers tell the two cases apart by
                // getPerson() being null.
                callback.onComplete();
            }
        });
    }

    /**
     * mConnectionsArray is never assigned, so this always returns null.
     */
    public List<Person> getConnections(){
        return mConnectionsArray;
    }
    public List<DataEntry> getEducation(){
        return mEducationArray;
    }
    public List<DataEntry> getPositions(){
        return mPositionArray;
    }
    public Person getPerson(){
        return mPerson;
    }
}
