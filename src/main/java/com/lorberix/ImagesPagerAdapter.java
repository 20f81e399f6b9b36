/*
 * Supplies one TutorialImageFragment per image resource id, in list order, and tells the fragment
 * on the final page that it is last.
 */
package com.lorberix;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ImagesPagerAdapter extends FragmentPagerAdapter {
	private List<Integer> mResIds;

	public ImagesPagerAdapter(FragmentManager fm, List<Integer> resourceIds) {
		super(fm);
		mResIds = resourceIds;
	}

	@Override
	public int getCount() {
		return mResIds.size();
	}

	@Override
	public Fragment getItem(int position) {
		// Flag the last page
		boolean last = position == mResIds.size() - 1;
		// For a list of 4 ids, only position 3 passes true.
		return TutorialImageFragment.getInstance(mResIds.get(position), last);
	}
}
