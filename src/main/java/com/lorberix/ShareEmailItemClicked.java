package com.lorberix;

/**
 * Event with a single mutable checked flag, initialized through setChecked in the constructor.
 */
public class ShareEmailItemClicked {
    private boolean mChecked;

    public ShareEmailItemClicked(boolean checked){
        setChecked(checked);
    }

    public boolean isChecked(){
        return mChecked;
    }

    public void setChecked(boolean checked){
        mChecked = checked;
    }
}
