/*
 * Single shared holder of the user's filter settings: a radius string, the tag groups fetched from
 * the server, and two toggles, Hide Friends and Hide Passed. The toggles are shown as tags in an
 * OTHER group added to the end of the server's groups. load fetches the settings and posts
 * FiltersLoaded or FiltersLoadFailed on the EventBus. save sends every tag plus the two toggles,
 * then posts FiltersSaved or shows a toast on failure. getGroups returns null, and save and reset
 * fail, until a load succeeds, because mGroups is set only there.
 */
package com.lorberix.model;

import android.widget.Toast;

import com.lorberix.FiltersLoadFailed;
import com.lorberix.FiltersLoaded;
import com.lorberix.FiltersSaved;
import com.lorberix.WeaveApplication;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class  Filters {
    /**
     * The one instance; the app passed to the first getInstance call is the one kept.
     */
    private static Filters mFiltersInstance;

    private List<TagGroup> mGroups;
    private String mRadius;
    private WeaveApplication mApp;
    private WeaveApi mWeaveApi;

    private Tag mHideFriendsTag;
    private Tag mHidePassedTag;
    private TagGroup mOtherTagGroup;

    /**
     * Builds the OTHER group once, so the same two toggle tags are reused by every load, and sets
     * the default radius to "city".
     */
    private Filters(WeaveApplication app) {
        mApp = app;
        mWeaveApi = mApp.weaveApi;
        mOtherTagGroup = new TagGroup();
        mOtherTagGroup.setName("OTHER");

        List<Tag> otherTags = new ArrayList<>();
        mHideFriendsTag = new Tag();
        mHideFriendsTag.setName("Hide Friends");
        otherTags.add(mHideFriendsTag);
        mHidePassedTag = new Tag();
        mHidePassedTag.setName("Hide Passed");
        otherTags.add(mHidePassedTag);
        mOtherTagGroup.setTags(otherTags);

        mRadius = "city";
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore their app
     * argument.
     */
    public synchronized static Filters getInstance(WeaveApplication app) {
        if (mFiltersInstance == null) {
            mFiltersInstance = new Filters(app);
        }
        return mFiltersInstance;
    }

    public void load() {
        String userId = mApp.localstore.loadUserData().id;

        mWeaveApi.getFilters(userId, new WeaveApi.FiltersCallback() {
            @Override
            public void onFailure(String message) {
                EventBus.getDefault().post(new FiltersLoadFailed());
            }

            @Override
            public void onSuccess(String radius, List<TagGroup> groups, boolean hideFriends,
                                  boolean hidePassed) {

                // The OTHER group is appended to the received list itself, so the UI shows the
                // toggles beside the server tags.
                groups.add(mOtherTagGroup);
                mGroups = groups;
                mRadius = radius;
                mHideFriendsTag.setOn(hideFriends);
                mHidePassedTag.setOn(hidePassed);
                EventBus.getDefault().post(new FiltersLoaded(groups));
            }
        });
    }


    public List<TagGroup> getGroups() {
        return mGroups;
    }

    /**
     * Flattens every group, OTHER included, into one set, so the toggle tags are sent among the
     * tags as well as in the two booleans; tags equal by Tag.equals are sent once.
     */
    public void save() {
        String userId = mApp.localstore.loadUserData().id;

        Collection<Tag> tags = new HashSet<>();
        for (TagGroup group : mGroups) {
            tags.addAll(group.getTags());
        }
        mWeaveApi.saveFilters(userId, getRadius(), tags, mHideFriendsTag.getOn(),
                mHidePassedTag.getOn(), new WeaveApi.SimpleCallback() {
                    @Override
                    public void onFailure(String message) {
                        Toast.makeText(mApp, "Failure: " + message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        EventBus.getDefault().post(new FiltersSaved());
                    }
                });
    }

    /**
     * Changes local state only: nothing is saved and no event is posted. The toggle tags are
     * cleared twice, once directly and again through the OTHER group.
     */
    public void reset() {
        mRadius = "city";
        mHideFriendsTag.setOn(false);
        mHidePassedTag.setOn(false);
        for (TagGroup group : mGroups) {
            for (Tag tag : group.getTags()) {
                tag.setOn(false);
            }
        }
    }

    public String getRadius() {
        return mRadius;
    }

    public void setRadius(String radius) {
        mRadius = radius;
    }

}
