package com.lorberix;

import android.content.pm.ActivityInfo;

/**
 * Fired when a user shares by another method, carrying the chosen activity and the message.
 */
public class SharedByOtherMethod {
    /**
     * The chosen share target activity.
     */
    private ActivityInfo mActivity;
    private String mMessage;

    public SharedByOtherMethod(ActivityInfo activity, String message){
        mActivity = activity;
        mMessage = message;
    }

    public ActivityInfo getActivityInfo(){
        return mActivity;
    }

    public String getMessage(){
        return mMessage;
    }
}
