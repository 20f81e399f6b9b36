/*
 * Event carrying the Person whose meet button was clicked. The constructor goes through setPerson,
 * so the same setter can replace the person later.
 */
package com.lorberix;

import com.lorberix.model.Person;

/**
 * Fired when the meet button is clicked.
 */
public class MeetButtonClicked {
    private Person mPerson;

    public MeetButtonClicked(Person person) {
        setPerson(person);
    }

    public Person getPerson() {
        return mPerson;
    }

    public void setPerson(Person person) {
        mPerson = person;
    }
}
