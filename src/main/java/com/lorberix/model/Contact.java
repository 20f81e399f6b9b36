/*
 * Holds one contact's id, names, initials, photo, e-mail and phone number in plain getter and
 * setter pairs, with no checks on any of them. Its identity rests on the id alone: equals and
 * hashCode both use only mId, so two instances with different details but the same id count as one
 * entry in a set or map.
 */
package com.lorberix.model;

import java.io.Serializable;

/**
 * One phone or e-mail contact row from the device's contacts. Two contacts are equal when their
 * ids (the data row _ID) match.
 */
public class Contact implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private long mId;
    private String mFirstName;
    private String mLastName;
    private String mDisplayName;
    private String mInitials;
    private String mPhotoUrl;
    private String mEmail;
    private String mPhoneNumber;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getInitials() {
        return mInitials;
    }

    public void setInitials(String initials) {
        mInitials = initials;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Contact)) {
            return false;
        }
        // The names, e-mail and phone number take no part in the comparison.
        return mId == ((Contact) object).mId;
    }

    @Override
    public int hashCode() {
        // This folds the 64-bit id into an int by XORing its high half into its low half. For
        // example, an id of 5 gives 5, while 4294967297 (high half 1, low half 1) gives 0.
        return (int) (mId ^ (mId >>> 32));
    }

    @Override
    public String toString() {
        // The names, initials and photo URL are left out of this string.
        return "Contact [mId=" + mId + ", mDisplayName=" + mDisplayName + ", mEmail=" + mEmail
                + ", mPhoneNumber=" + mPhoneNumber + "]";
    }
}
