package com.lorberix;

import java.util.List;

/**
 * Carries the names and count of the groups shared with one user id.
 */
public class CommonGroupsLoaded {
    private String mUserId;
    private List<String> mTags;
    private int mCount;

    /**
     * The list is held as given, not copied. The count is not checked against the list size.
     */
    public CommonGroupsLoaded(String userId, List<String> tags, int count) {
        mUserId = userId;
        mTags = tags;
        mCount = count;
    }

    public String getUserId() {
        return mUserId;
    }

    public List<String> getTags() {
        return mTags;
    }

    public int getCount() {
        return mCount;
    }
}
