/*
 * Holds a tag title string set at construction and returns it unchanged from its getter.
 */
package com.lorberix;

public class GroupNameSet {
	private String mTagTitle;
	
	public GroupNameSet(String tagTitle) {
		mTagTitle = tagTitle;
	}
	
	public String getTagTitle() {
		return mTagTitle;
	}
}
