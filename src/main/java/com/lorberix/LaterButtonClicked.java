/*
 * Carries one Person, set through the public setter both at construction and afterwards.
 */
package com.lorberix;

import com.lorberix.model.Person;

public class LaterButtonClicked {
	private Person mPerson;
	
	public LaterButtonClicked(Person person) {
		setPerson(person);
	}

	public Person getPerson() {
		return mPerson;
	}

	public void setPerson(Person person) {
		this.mPerson = person;
	}
}
