/*
 * Collects a user id, source, text and contact list through setters and serialises them into a
 * UTF-8 JSON request body. Each top-level field is written in its own try block, so a failure on
 * one is logged and the rest are still written. The body also carries a fixed "android" flag of 1.
 */
package com.lorberix.model.api;

import com.lorberix.LOG;
import com.lorberix.model.Contact;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteRequestBuilder {
	private final static String TAG = "InviteRequestBuilder";
	private String mUserId;
	private String mSource;
	private String mText;
	/**
	 * setContacts must be given a non-null list before build, because the loop below iterates it
	 * directly.
	 */
	private List<Contact> mContacts;
	
	public InviteRequestBuilder() {
	}
	
	public void setUserId(String id) {
		mUserId = id;
	}

	public StringEntity build() {
        JSONObject jsonResult = new JSONObject();
        StringEntity entity = null;
 
        // Add user id
		try {
			// org.json drops a key whose value is null, so any field whose setter was never called
			// is simply absent from the body.
			jsonResult.put("id", mUserId);
		} catch (JSONException exception) {
			LOG.w(TAG, "Exception", exception);
		}
		
		// Add source
		try {
			jsonResult.put("source", mSource);
		} catch (JSONException exception) {
			LOG.w(TAG, "Exception", exception);
		}
		
		// Add text
		try {
			jsonResult.put("text", getText());
		} catch (JSONException exception) {
			LOG.w(TAG, "Exception", exception);
		}
		
		// Add android flag
		try {
			jsonResult.put("android", 1);
		} catch (JSONException exception) {
			LOG.w(TAG, "Exception", exception);
		}
		
		// Add contacts
		try {
			JSONArray jsonContacts = new JSONArray();

			// Each contact becomes one object with four keys. For example, two contacts give a
			// two-element "contacts" array, and an empty list gives []. A contact's null fields
			// are left out of its object.
			for(Contact contact : mContacts) {
				JSONObject jsonContact = new JSONObject();
				jsonContact.put("first_name", contact.getFirstName());
				jsonContact.put("last_name", contact.getLastName());
				jsonContact.put("email", contact.getEmail());
				jsonContact.put("phoneNumber", contact.getPhoneNumber());
				jsonContacts.put(jsonContact);
			}
			
			jsonResult.put("contacts", jsonContacts);
		} catch (JSONException exception) {
			LOG.w(TAG, "Exception", exception);
		}

 
		try {
			// The UTF-8 charset keeps non-ASCII names and text intact in the body.
			entity = new StringEntity(jsonResult.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.w(TAG, "Exception", e);
		}
        
        // Null when the encoding step failed.
        return entity;
	}

	public String getText() {
		return mText;
	}
	
	public void setText(String text) {
		mText = text;
	}
	
	public void setContacts(List<Contact> contacts) {
		mContacts = contacts;
	}
	
	public void setSource(String source) {
		mSource = source;
	}
}
