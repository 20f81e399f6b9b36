/*
 * Carries a list of groups, kept as passed in, which GroupsNavDrawerAdapter.onEvent uses to
 * rebuild its rows.
 */
package com.lorberix;

import com.lorberix.model.Group;

import java.util.List;

public class GroupsChanged {
	private List<Group> mGroups;
	
	public GroupsChanged(List<Group> groups) {
		mGroups = groups;
	}
	
	public List<Group> getGroups() {
		return mGroups;
	}
}
