package com.lorberix.model;

/**
 * One filter toggle: a server tag id, its name and whether it is switched on.
 */
public class Tag {
    /**
     * Tag keeps Object's equals and hashCode, so two Tags with the same id stay distinct in
     * collections.
     */
    private int mId;
    private String mName;
    private boolean mOn;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean getOn() {
        return mOn;
    }

    public void setOn(boolean on) {
        mOn = on;
    }

    @Override
    public String toString() {
        return "Tag [mId=" + mId + ", mName=" + mName + ", mOn=" + mOn + "]";
    }
}
