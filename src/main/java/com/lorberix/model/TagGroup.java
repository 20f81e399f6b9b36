package com.lorberix.model;

import java.util.List;

/**
 * A named group of filter tags; the tag list is held by reference.
 */
public class TagGroup {
    private String mName;
    private List<Tag> mTags;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    /**
     * Keeps the caller's list itself; later changes to it show through getTags.
     */
    public void setTags(List<Tag> tags) {
        mTags = tags;
    }
}
