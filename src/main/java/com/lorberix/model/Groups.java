package com.lorberix.model;

import com.lorberix.GroupsChanged;
import com.lorberix.LocalStore;
import com.lorberix.WeaveApplication;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide cache of the user's groups; getInstance is not synchronized.
 */
public class Groups {
    private static Groups sGroups;

    private WeaveApplication mApp;
    private WeaveApi mWeaveApi;
    private List<Group> mGroups;
    private String mSelectedGroupName = null;

    private Groups(WeaveApplication app) {
        mApp = app;
        mWeaveApi = mApp.weaveApi;
    }

    public static Groups getInstance(WeaveApplication app) {
        if (sGroups == null) {
            sGroups = new Groups(app);
        }
        return sGroups;
    }

    public void refresh() {
        LocalStore.UserData userData = mApp.localstore.loadUserData();
        mWeaveApi.getGroups(userData.id, new WeaveApi.GroupsCallback() {
            @Override
            public void onSuccess(List<Group> groups, String currentGroupName) {
                mGroups = groups;
                // The selected name is updated before the event is posted, so subscribers read the
                // new name.
                mSelectedGroupName = currentGroupName;
                EventBus.getDefault().post(new GroupsChanged(groups));
            }

            @Override
            public void onFailure(String message) {
                // On failure the cache stays as it was; only an empty list is posted.
                EventBus.getDefault().post(new GroupsChanged(new ArrayList<Group>()));
            }
        });
    }

    /**
     * Returns null on first use; the data arrives later through a GroupsChanged event.
     */
    public List<Group> all() {
        if (mGroups == null) {
            refresh();
        }
        return mGroups;
    }

    /**
     * A new group goes first, and duplicates are judged by Group.equals. Before a successful
     * refresh there is no list to add to, so the list is fetched instead, the new group with it.
     */
    public void add(Group group) {
        if (mGroups == null) {
            refresh();
        } else if (!mGroups.contains(group)) {
            mGroups.add(0, group);
            EventBus.getDefault().post(new GroupsChanged(mGroups));
        }
    }

    public String getSelectedGroupName() {
        return mSelectedGroupName;
    }

    public void setSelectedGroupName(String groupName) {
        mSelectedGroupName = groupName;
    }

}
