/*
 * Event carrying the Person of a match list item; the reference is fixed at construction.
 */
package com.lorberix;

import com.lorberix.model.Person;

public class MatchListItemClicked {
    private Person mPerson;

    public MatchListItemClicked(Person person){
        mPerson = person;
    }

    public Person getPerson(){
        return mPerson;
    }
}
