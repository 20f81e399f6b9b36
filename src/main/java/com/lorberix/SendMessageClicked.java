package com.lorberix;

import com.lorberix.model.Person;

/**
 * Event carrying the Person to message; the reference is set once in the constructor.
 */
public class SendMessageClicked {
    private Person mPerson;

    public SendMessageClicked(Person person){
        mPerson = person;
    }

    public Person getPerson(){
        return mPerson;
    }
}
