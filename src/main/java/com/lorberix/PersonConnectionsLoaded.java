/*
 * Event carrying a single Person, fixed at construction with no setter.
 */
package com.lorberix;

import com.lorberix.model.Person;

public class PersonConnectionsLoaded {
    private Person mPerson;

    public PersonConnectionsLoaded(Person person){
        mPerson = person;
    }

    public Person getPerson(){
        return mPerson;
    }
}
