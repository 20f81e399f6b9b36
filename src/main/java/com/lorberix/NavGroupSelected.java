/*
 * Event carrying a single Group, set at construction and never changed.
 */
package com.lorberix;

import com.lorberix.model.Group;

public class NavGroupSelected {
    private Group mGroup;

    public NavGroupSelected(Group group){
        mGroup = group;
    }

    public Group getGroup(){
        return mGroup;
    }
}
