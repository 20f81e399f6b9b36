/*
 * Event carrying one blurb string, set at construction only.
 */
package com.lorberix;

public class SaveBlurbClicked {
    private String mBlurb;

    public SaveBlurbClicked(String blurb){
        mBlurb = blurb;
    }

    public String getBlurb(){
        return mBlurb;
    }
}
