/*
 * Carries one Person, stored through the public setter, which can also swap it later.
 */
package com.lorberix;

import com.lorberix.model.Person;

public class KeepGoingClicked {
	private Person mPerson;
	
	public KeepGoingClicked(Person person) {
		setPerson(person);
	}

	public Person getPerson() {
		return mPerson;
	}

	public void setPerson(Person person) {
		this.mPerson = person;
	}
}
