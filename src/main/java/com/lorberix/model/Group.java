/*
 * A serializable value object holding a group's id, name and three counts: nearby people, members
 * and new matches. Equality and hashing use only the id, so two instances with the same id but
 * different names or counts are equal and land in the same hash bucket.
 */
package com.lorberix.model;

import java.io.Serializable;

/**
 * A user group ("tag") with its member and match counts. Two groups are equal when their ids
 * match, including when both ids are null.
 */
public class Group implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;
    private int mNearby;
    private int mMembers;
    private int mNewMatches;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getNearby() {
        return mNearby;
    }

    public void setNearby(int nearby) {
        mNearby = nearby;
    }

    public int getMembers() {
        return mMembers;
    }

    public void setMembers(int members) {
        mMembers = members;
    }

    public int getNewMatches() {
        return mNewMatches;
    }

    public void setNewMatches(int newMatches) {
        mNewMatches = newMatches;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Group)) {
            return false;
        }
        String otherId = ((Group) object).mId;
        // The null check lets two groups without ids compare equal instead of throwing; otherwise
        // String.equals decides.
        return mId == null ? otherId == null : mId.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Hashing a null id to 0 keeps hashCode consistent with equals, where two null ids are
        // equal.
        return mId == null ? 0 : mId.hashCode();
    }

    @Override
    public String toString() {
        return "Group [mId=" + mId + ", mName=" + mName + ", mMembers=" + mMembers
                + ", mNewMatches=" + mNewMatches + "]";
    }
}
