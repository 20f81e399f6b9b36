/*
 * Shows the group list and a redeem button, using a GroupsAdapter that the fragment owns. The
 * adapter is registered on the default EventBus in onCreate and again in onResume, and is
 * unregistered in onPause, so it receives GroupsChanged events only while the fragment is active.
 * Each resume asks the Groups singleton to refresh. Tapping a row posts GroupSelected with that
 * group. Tapping redeem posts GroupsRedeemClicked and then opens RedeemActivity.
 */
package com.lorberix.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberix.GroupSelected;
import com.lorberix.GroupsRedeemClicked;
import com.lorberix.R;
import com.lorberix.Typefaces;
import com.lorberix.WeaveApplication;
import com.lorberix.activity.RedeemActivity;
import com.lorberix.model.Group;
import com.lorberix.model.Groups;

import de.greenrobot.event.EventBus;

public class GroupsFragment extends Fragment {

    private WeaveApplication mApp;
    private GroupsAdapter mGroupsAdapter;
    private ListView mListView;

    private Typeface mBold;

    public GroupsFragment() {

        // A retained instance keeps its fields when the activity is recreated, and onCreate is not
        // run again, so the same adapter and its rows are reused.
        setRetainInstance(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();

        this.mApp = (WeaveApplication)activity.getApplication();
        this.mGroupsAdapter  = new GroupsAdapter(mApp);
        EventBus.getDefault().register(this.mGroupsAdapter);

        this.mBold = Typefaces.get(this.mApp, "fonts/Roboto-Bold.ttf");

    }

    @Override
    public void onResume() {
        super.onResume();

        // The guard skips a second register while the onCreate registration is still active, since
        // EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this.mGroupsAdapter)) {
            EventBus.getDefault().register(this.mGroupsAdapter);
        }

        Groups groups = Groups.getInstance(this.mApp);
        // The refresh is requested after registration, so any GroupsChanged event it posts can
        // reach the adapter.
        groups.refresh();

    }

    @Override
    public void onPause() {

        // Between pause and resume the adapter misses updates; the refresh in onResume brings it
        // up to date.
        EventBus.getDefault().unregister(this.mGroupsAdapter);

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.groups, null);

        mListView = (ListView)view.findViewById(R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The position maps straight to an adapter item; the spinner row is disabled, so a
                // click never arrives here without a group behind it.
                Group group = mGroupsAdapter.getItem(position);

                EventBus.getDefault().post(new GroupSelected(group));

            }
        });

        TextView redeem = (TextView)view.findViewById(R.id.redeem);
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventBus.getDefault().post(new GroupsRedeemClicked());

                Context context = v.getContext();
                Intent intent = new Intent(context, RedeemActivity.class);
                startActivity(intent);

            }
        });

        redeem.setTypeface(mBold);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // mListView is set in onCreateView, which runs first; each new view gets the same retained
        // adapter.
        mListView.setAdapter(this.mGroupsAdapter);

    }

}
