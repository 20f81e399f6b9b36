package com.lorberix;

import com.lorberix.model.Person;

import java.util.List;

/**
 * Event carrying a loaded list of people and whether the load was a reload.
 */
public class PersonsLoaded {
    private List<Person> mPersons;
    private boolean mIsReloadCall;

    /**
     * A false isReloadCall means the load was not an explicit reload.
     */
    public PersonsLoaded(List<Person> persons, boolean isReloadCall) {
        mPersons = persons;
        mIsReloadCall = isReloadCall;
    }

    public List<Person> getPersons() {
        return mPersons;
    }

    /**
     * Returns true if the list of people was explicitly reloaded.
     */
    public boolean isReloadCall() {
        return mIsReloadCall;
    }
}
