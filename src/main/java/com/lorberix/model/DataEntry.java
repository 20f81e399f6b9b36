/*
 * Holds four strings of one entry in plain getter and setter pairs that store and return each
 * value unchanged, with no checks or conversion.
 */
package com.lorberix.model;

import java.io.Serializable;

/**
 * One education or position row of a full profile. Every field may be null.
 */
public class DataEntry implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String mTitle;
    private String mSubtitle;
    private String mDateRange;
    private String mDescription;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getDateRange() {
        return mDateRange;
    }

    public void setDateRange(String dateRange) {
        mDateRange = dateRange;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
