package com.lorberix;

/**
 * Event carrying one checked flag; the constructor stores it through setChecked, which can change
 * it later.
 */
public class ShareEmailAddAllChanged {
    private boolean mChecked;

    public ShareEmailAddAllChanged(boolean checked){
        setChecked(checked);
    }

    public boolean isChecked(){
        return mChecked;
    }

    public void setChecked(boolean checked){
        mChecked = checked;
    }
}
