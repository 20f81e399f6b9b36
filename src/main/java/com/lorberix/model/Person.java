/*
 * Serializable holder for one user profile as the app shows it: identity, picture, name, headline,
 * region, job and education lists, match state, distance, last-seen info and unread count.
 * Identity is the id alone, since equals and hashCode both use only mId. That matters wherever
 * Person is a map key or list element, such as the match list's DotState lookup.
 */
package com.lorberix.model;

import android.graphics.Bitmap;

import com.lorberix.LOG;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Person implements Serializable {

	public static final String TAG = "Person";
	
	/**
	 * Setters store the caller's list directly, so later changes to that list show through the
	 * getter.
	 */
	private List<String> mDisplayConnectionUrls;
	private int mConnectionsCount;

	private String mId;
	private String mEmail;
	private String mPictureURL;
	private Bitmap mPicture;
	private String	mFullName;
	private String	mHeadline;
	private String mSummary;
	private String mRegion;
	private List<String> mPreviousJobs;
	private List<String> mEducation;
	/**
	 * Boxed Booleans allow a third state, null, when the value is unknown, as opposed to a plain
	 * false.
	 */
	private Boolean	mAccepted;
	private Boolean	mPassedBefore;
	private Double mDistance;
	private String mLastSeenAtText;
	private Date	mLastSeenAt;
	private String mBlurb;
	private boolean mLoaded;
	
	/**
	 * Count kept in an int, defaulting to 0 until setUnread is called.
	 */
	private int		mUnread;
	
	public List<String> getDisplayConnectionUrls() {
		return mDisplayConnectionUrls;
	}
	public void setDisplayConnectionUrls(List<String> displayConnectionUrls) {
		this.mDisplayConnectionUrls = displayConnectionUrls;
	}
	public int getConnectionsCount() {
		return mConnectionsCount;
	}
	public void setConnectionsCount(int connectionsCount) {
		this.mConnectionsCount = connectionsCount;
	}
	public String getPictureURL() {
		return mPictureURL;
	}
	public void setPictureURL(String pictureURL) {
		this.mPictureURL = pictureURL;
	}
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String email) {
		this.mEmail = email;
	}

	public int getUnread() {
		return mUnread;
	}
	public void setUnread(int unread) {
		this.mUnread = unread;
	}

	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;

		if (object != null && object instanceof Person)
		{
			String otherId = ((Person) object).mId;
			// Two persons with null ids are equal to each other; a null id never equals a non-null
			// one. Other fields such as name or picture are ignored.
			sameSame = this.mId == null ? otherId == null : this.mId.equals(otherId);
		}
		
		if (sameSame) {
			LOG.d(TAG, "Found a match!");
		} else {
			// Every comparison logs, whether it matches or not, so list or map lookups over many
			// persons produce one log line per element compared.
			LOG.d(TAG, (object instanceof Person ? ((Person) object).mId : object) + " and " + this.mId);
		}
		
		return sameSame;
	}

	/** Follows equals, so equal people share a hash bucket in the dots map. */
	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
	
	@Override
	public String toString() {
		// Prints only a subset of fields; a Bitmap is shown through its own toString, not its
		// pixels.
		return "Person [mId=" + mId + ", mPicture=" + mPicture
				+ ", mFullName=" + mFullName + ", mHeadline=" + mHeadline
				+ ", mAccepted=" + mAccepted + ", mDistance=" + mDistance
				+ ", mLastSeenAt=" + mLastSeenAt + "]";
	}
	public Date getLastSeenAt() {
    	return mLastSeenAt;
    }    
	public void setLastSeenAt(Date lastSeenAt) {
    	this.mLastSeenAt = lastSeenAt;
    }
	public String getLastSeenAtText() {
		return mLastSeenAtText;
	}    
	public void setLastSeenAtText(String lastSeenAt) {
		this.mLastSeenAtText = lastSeenAt;
	}    
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		this.mId = id;
	}
	public String getRegion() {
		return mRegion;
	}
	
	public void setRegion(String region) {
		this.mRegion = region;
	}

	public String getSummary() {
		return mSummary;
	}
	
	public void setSummary(String summary) {
		this.mSummary = summary;
	}

	public Bitmap getPicture() {
		return mPicture;
	}

	public void setPicture(Bitmap picture) {
		this.mPicture = picture;
	}

	public String getFullName() {
		return mFullName;
	}
	
	public void setFullName(String fullName) {
		this.mFullName = fullName;
	}

	/**
	 * The job title is stored in the headline field, so setJobTitle and a headline are the same
	 * value.
	 */
	public String getJobTitle() {
		return mHeadline;
	}

	public void setJobTitle(String jobTitle) {
		this.mHeadline = jobTitle;
	}

	public Boolean getAccepted() {
		return mAccepted;
	}
	
	public void setAccepted(Boolean accepted) {
		this.mAccepted = accepted;
	}

	public Boolean getPassedBefore() {
		return mPassedBefore;
	}
	
	public void setPassedBefore(Boolean fPassedBefore) {
		this.mPassedBefore = fPassedBefore;
	}

	public Double getDistance() {
		return mDistance;
	}

	public void setDistance(Double distance) {
		this.mDistance = distance;
	}
	
	public void setBlurb(String blurb)
	{
		mBlurb = blurb;
	}
	
	public String getBlurb()
	{
		return mBlurb;
	}

	/**
	 * mLoaded backs this flag alone and defaults to false until set.
	 */
	public void setConnectionsLoaded(boolean loaded) {
		mLoaded = loaded;
	}
	
	public boolean getConnectionsLoaded() {
		return mLoaded;
	}

	public List<String> getPreviousJobs() {
		return mPreviousJobs;
	}

	public void setPreviousJobs(List<String> previousJobs) {
		this.mPreviousJobs = previousJobs;
	}

	public List<String> getEducation() {
		return mEducation;
	}

	public void setEducation(List<String> education) {
		this.mEducation = education;
	}

}
