package com.lorberix;

import com.lorberix.model.Group;

/**
 * Carries the group joined by redeeming an invite code.
 */
public class GroupInviteRedeemed {
    private Group mGroup;

    /**
     * The group is stored as given, and null is passed on unchanged.
     */
    public GroupInviteRedeemed(Group group) {
        mGroup = group;
    }

    public Group getGroup() {
        return mGroup;
    }
}
