/*
 * Event carrying a user id and blurb text; both are set only in the constructor and read through
 * getters.
 */
package com.lorberix;

public class BlurbEdited {
    private String mUserId;
    private String mBlurb;

    public BlurbEdited(String userId, String blurb){
        mUserId = userId;
        mBlurb = blurb;
    }

    public String getUserId(){
        return mUserId;
    }

    public String getBlurb(){
        return mBlurb;
    }
}
