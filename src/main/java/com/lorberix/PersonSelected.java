package com.lorberix;

import com.lorberix.model.Person;

/**
 * Event carrying the selected Person; the reference is set once in the constructor.
 */
public class PersonSelected {
    private Person mPerson;

    public PersonSelected(Person person){
        mPerson = person;
    }

    public Person getPerson(){
        return mPerson;
    }
}
