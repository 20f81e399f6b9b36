/*
 * Carries one Group, set at construction and read back through its getter.
 */
package com.lorberix;

import com.lorberix.model.Group;

public class GroupSelected {
	private Group mGroup;
	
	public GroupSelected(Group group) {
		mGroup = group;
	}
	
	public Group getGroup() {
		return mGroup;
	}
}
