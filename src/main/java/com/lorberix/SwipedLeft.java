package com.lorberix;

import com.lorberix.model.Person;

/**
 * Event carrying the Person swiped left; set through setPerson in the constructor and replaceable
 * afterwards.
 */
public class SwipedLeft {
    private Person mPerson;

    public SwipedLeft(Person person){
        setPerson(person);
    }

    public Person getPerson(){
        return mPerson;
    }

    public void setPerson(Person person){
        mPerson = person;
    }
}
