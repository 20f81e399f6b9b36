/*
 * Event carrying a single Person, set at construction and never changed.
 */
package com.lorberix;

import com.lorberix.model.Person;

public class MatchEvent {
    private Person mPerson;

    public MatchEvent(Person person){
        mPerson = person;
    }

    public Person getPerson(){
        return mPerson;
    }
}
