/*
 * Feeds a list view with groups, showing one indeterminate spinner row until group data exists.
 * The constructor copies the Groups singleton's cached list if it has one and otherwise sets the
 * loading flag. onEvent replaces the contents with the groups carried by a GroupsChanged event and
 * clears that flag. getCount, getItemViewType, isEnabled and getView all read the same flag, so
 * while loading they agree on a single disabled spinner row at position 0.
 */
package com.lorberix.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorberix.GroupsChanged;
import com.lorberix.R;
import com.lorberix.Typefaces;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Group;
import com.lorberix.model.Groups;

import java.util.List;
import java.util.Locale;

public class GroupsAdapter extends ArrayAdapter<Group> {

    private static final String TAG = "GroupsAdapter";

    /**
     * View type ids must lie in 0 to getViewTypeCount() - 1, so with a count of 2 these are 0 and
     * 1.
     */
    private static final int LOADING_ITEM_TYPE = 0;

    private static final int GROUP_ITEM_TYPE = 1;

    private WeaveApplication mApp;
    /**
     * Set only when the constructor finds no cached list; cleared by onEvent.
     */
    private boolean mLoading;
    private Typeface mLight;


    public GroupsAdapter(WeaveApplication app) {
        super(app, 0);

        this.mApp = app;

        this.mLight = Typefaces.get(mApp, "fonts/Roboto-Light.ttf");

        Groups groupsData = Groups.getInstance(this.mApp);

        clear();

        List<Group> all = groupsData.all();
        // Only null means no data yet; an empty list gives zero rows and no spinner.
        if (all != null) {
            for (Group group : all) {
                add(group);
            }

            notifyDataSetChanged();
            // Returning here leaves mLoading false.
            return;
        }

        this.mLoading = true;

    }

    public void onEvent(GroupsChanged ev) {

        List<Group> groups = ev.getGroups();

        // Clearing first makes each event replace the rows instead of appending to them.
        clear();

        for (Group group : groups) {

            add(group);
        }

        this.mLoading = false;
        notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {

            Context context = getContext();

            LayoutInflater inflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            if (this.mLoading) {
                ProgressBar progressBar = new ProgressBar(context);
                progressBar.setIndeterminate(true);
                view = progressBar;
            }

            else {
                view = inflater.inflate(R.layout.group_item, null);
            }

        }



        // While loading, position 0 is the spinner and has no backing item, so getItem is not
        // called.
        if (!this.mLoading) {
            Group group = getItem(position);

            TextView nameText = (TextView) view.findViewById(R.id.name);
            nameText.setText(group.getName().toUpperCase(Locale.ENGLISH));

            TextView statsText = (TextView) view.findViewById(R.id.stats);
            // With 12 members and 3 new matches this reads "12 members • 3 unmet nearby".
            statsText.setText("" + group.getMembers() + " members \u2022 " + group.getNewMatches() + " unmet nearby");
            statsText.setTypeface(this.mLight);

        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {

        // One row for the spinner, though no items are stored.
        if (this.mLoading) return 1;

        return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {

        if (this.mLoading) return LOADING_ITEM_TYPE;

        return GROUP_ITEM_TYPE;

    }

    @Override
    public boolean isEnabled(int position) {

        // Keeps the spinner row from being clicked or selected.
        if (this.mLoading && position == 0) {

            return false;
        }

        return true;
    }
}
