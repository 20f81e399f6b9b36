/*
 * Feeds a navigation drawer list whose first two rows are fixed: row 0 is a header that cannot be
 * tapped, reading "People Nearby" or, while the person list is filtered, "People Nearby
 * (Filtered)"; row 1 is an "Everyone" entry; groups follow from row 2. getCount, getItem and
 * getItemViewType all account for that offset of two, and getView picks one of three row builders
 * by view type. Rows are seeded from the Groups cache at construction and replaced whenever
 * onEvent receives a GroupsChanged. The row matching Groups' selected group name is drawn green
 * and the rest light grey.
 */
package com.lorberix;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorberix.model.Group;
import com.lorberix.model.Groups;
import com.lorberix.model.Persons;

import java.util.List;

public class GroupsNavDrawerAdapter extends ArrayAdapter<Group> {
	public static final int ITEM_TYPE_TITLE = 0;
	public static final int ITEM_TYPE_ALL = 1;
	public static final int ITEM_TYPE_GROUP = 2;
	private WeaveApplication mApp;

	/**
	 * Fills from whatever Groups already holds, and a null list leaves it empty. It then asks
	 * Groups to refresh, and later lists arrive through onEvent.
	 */
	public GroupsNavDrawerAdapter(WeaveApplication context) {
		super(context, 0);

		List<Group> groups = Groups.getInstance(context).all();
		if (groups != null) {
			for (Group g : groups) {
				add(g);
			}
		}
		mApp = context;
		Groups.getInstance(context).refresh();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);

		View view = null;

		switch (viewType) {
		case ITEM_TYPE_ALL:
			view = getAllView(position, convertView);
			break;
		case ITEM_TYPE_TITLE:
			view = getTitleView(position, convertView);
			break;
		default:
			view = getGroupView(position, convertView);
		}
		
		return view;
	}
	
	private View getTitleView(int position, View convertView) {
		View view;
		Context c;

		if (convertView == null) {
			c = this.getContext();
			LayoutInflater l = LayoutInflater.from(c);
			view = l.inflate(R.layout.nav_header_item, null);
		} else {
			view = convertView;
		}
		TextView title = (TextView) view.findViewById(R.id.title);
		
		// Checked on every bind, so the header shows the filter state at the time the list
		// redraws.
		if(Persons.getInstance(mApp).isFiltered())
		{
			title.setText("People Nearby (Filtered):");
		}
		else
		{
			title.setText("People Nearby:");
		}
		
		return view;
	}

	private View getAllView(int position, View convertView) {
		View view;
		Context c;

		if (convertView == null) {
			c = this.getContext();
			LayoutInflater l = LayoutInflater.from(c);
			view = l.inflate(R.layout.nav_list_item, null);
		} else {
			view = convertView;
		}

		c = view.getContext();
		Resources res = c.getResources();

		// Title
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("Everyone");

		String groupName = Groups.getInstance(mApp).getSelectedGroupName();
		// A null or "None" selection means no group is chosen, which highlights Everyone. A
		// selected name such as "Sales" turns this row grey instead.
		if ("None".equals(groupName) || groupName == null) {
			title.setTextColor(res.getColor(R.color.weave_green));
		} else {
			title.setTextColor(res.getColor(R.color.weave_light_grey));
		}

		// Counter
		TextView counter = (TextView) view.findViewById(R.id.counter_text);
		// The Everyone row never shows a counter.
		counter.setVisibility(View.GONE);
		
		return view;
	}

	private View getGroupView(int position, View convertView) {
		View view;
		Context c;

		if (convertView == null) {
			c = this.getContext();
			LayoutInflater l = LayoutInflater.from(c);
			view = l.inflate(R.layout.nav_list_item, null);
		} else {
			view = convertView;
		}

		c = view.getContext();
		Resources res = c.getResources();

		Group group = getItem(position);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(group.getName());

		// Title
		String groupName = Groups.getInstance(mApp).getSelectedGroupName();
		// Highlighting compares group names, so two groups with the same name would both turn
		// green.
		if (group.getName().equals(groupName)) {
			title.setTextColor(res.getColor(R.color.weave_green));
		} else {
			title.setTextColor(res.getColor(R.color.weave_light_grey));
		}

		// Counter
		TextView counter = (TextView) view.findViewById(R.id.counter_text);
		counter.setVisibility(View.VISIBLE);
		// Shows the group's new-match count as text, so 3 becomes "3". Copying the title's colour
		// makes a selected group's count green as well.
		counter.setText(Integer.toString(group.getNewMatches()));

		counter.setTextColor(title.getCurrentTextColor());
		return view;
	}

	public void onEvent(GroupsChanged e) {
		List<Group> groups = e.getGroups();

		// Replaces rather than merges, so a group missing from the event's list disappears from
		// the drawer.
		clear();
		for (Group g : groups) {
			add(g);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the three ITEM_TYPE values 0 to 2 so the list recycles each row kind
		// separately.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = ITEM_TYPE_GROUP;

		switch (position) {
		case 0:
			viewType = ITEM_TYPE_TITLE;
			break;
		case 1:
			viewType = ITEM_TYPE_ALL;
			break;
		}
		return viewType;
	}

	@Override
	public int getCount() {
		// Two fixed rows come before the groups, so 5 groups give 7 rows.
		return super.getCount() + 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only row 0, the header, ignores taps.
		return position != 0;
	}

	@Override
	public Group getItem(int position) {
		// Rows 0 and 1 have no group and return null. Later rows subtract two, so row 4 yields the
		// third group.
		return position < 2 ? null : super.getItem(position - 2);
	}
}
