package com.lorberix;

import com.lorberix.model.Person;

/**
 * Event carrying the Person swiped right; stored through setPerson, which can also replace it
 * later.
 */
public class SwipedRight {
    private Person mPerson;

    public SwipedRight(Person person){
        setPerson(person);
    }

    public Person getPerson(){
        return mPerson;
    }

    public void setPerson(Person person){
        mPerson = person;
    }
}
