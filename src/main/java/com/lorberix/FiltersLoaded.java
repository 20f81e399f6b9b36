package com.lorberix;

import com.lorberix.model.TagGroup;

import java.util.List;

/**
 * Carries the filter tag groups loaded from the server; the list is held by reference.
 */
public class FiltersLoaded {
    private List<TagGroup> mGroups;

    /**
     * The list is not copied, so later changes to it show through getGroups.
     */
    public FiltersLoaded(List<TagGroup> groups) {
        mGroups = groups;
    }

    public List<TagGroup> getGroups() {
        return mGroups;
    }
}
