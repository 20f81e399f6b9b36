package com.lorberix;

import com.lorberix.model.Person;

import java.util.List;

/**
 * Carries the full list of connections shared with another user.
 */
public class FullCommonConnectionsLoaded {
    private List<Person> mPersons;

    /**
     * The list is not copied, so later changes to it show through getPersons.
     */
    public FullCommonConnectionsLoaded(List<Person> persons) {
        mPersons = persons;
    }

    public List<Person> getPersons() {
        return mPersons;
    }
}
