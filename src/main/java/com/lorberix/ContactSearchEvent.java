package com.lorberix;

/**
 * Carries the query typed into the contact search box.
 */
public class ContactSearchEvent {
    private String mQuery;

    /**
     * The query is stored as given, without trimming or a null check.
     */
    public ContactSearchEvent(String query) {
        mQuery = query;
    }

    public String getQuery() {
        return mQuery;
    }
}
