/*
 * Holds one chat message: its text, whether it is the user's own, a date, and flags for status,
 * special and pending display. Constructors chain down to the five-argument form, which defaults
 * omitted special and status flags to false.
 */
package com.lorberix.model;

import java.util.Date;

public class Message {

    private String mMessage;
	private boolean mIsMine;
    private boolean mIsStatusMessage;
    private Date mDate;
    /**
     * Only changed through setPending; no constructor sets it.
     */
    private boolean mIsPending = false;
	private boolean mIsSpecial;

	public Message(String message, boolean isMine, Date receivedate, boolean isSpecial, boolean isStatus) {
        this.mMessage = message;
        this.mIsMine = isMine;
        this.mIsStatusMessage = isStatus;
        // Can be null, as the status constructor passes no date.
        this.mDate = receivedate; // time message was received
		this.mIsSpecial = isSpecial;
    }

	public Message(String message, boolean isMine, Date receivedate, boolean isSpecial) {
		this(message, isMine, receivedate, isSpecial, false);
	}
	
	public Message(String message, boolean isMine, Date receivedate) {
		this(message, isMine, receivedate, false);
	}
	
	/**
	 * Builds a message that is not the user's own and has a null date; the status flag is applied
	 * after chaining because the chained constructors always pass false.
	 */
	public Message(boolean status, String message) {
		this(message, false, null);
		this.mIsStatusMessage = status;
	}

    /*
     * Getters and setters ******
     */

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public Date getDate() {
        return this.mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public boolean isMine() {
        return mIsMine;
    }

    public void setIsMine(boolean mine) {
        this.mIsMine = mine;
    }

    public boolean isStatusMessage() {
        return mIsStatusMessage;
    }

    public void setIsStatusMessage(boolean status) {
        this.mIsStatusMessage = status;
    }
    
    public boolean isPending() {
    	return mIsPending;
    }
    
    public void setPending(boolean pending) {
    	mIsPending = pending;
    }

	/**
	 * Has no setter, so it is fixed at construction.
	 */
	public boolean isSpecial() {
		return mIsSpecial;
	}
}
