/*
 * Collects a user id, source label and contact through setters, then build() turns them into a
 * UTF-8 JSON request body shaped as {id, source, android: 1, contact: {first_name, last_name,
 * phoneNumber}}. All setters must run before build().
 */
package com.lorberix.model.api;

import com.lorberix.LOG;
import com.lorberix.model.Contact;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackSmsInviteRequestBuilder {

    private static final String TAG = "TrackSmsInviteBuilder";

    private String mSource;
    private String mUserId;
    private Contact mContact;

    public void setUserId(String id) { this.mUserId = id; }
    public void setContact(Contact c) { this.mContact = c; }
    public void setSource(String s) { this.mSource = s; }

    /**
     * Returns null only when StringEntity rejects UTF-8, and callers must check for
     * it.
     */
    public StringEntity build() {

        JSONObject json = new JSONObject();

        // A failing put is only logged, so the body is still built from whatever keys went in.
        try {
            json.put("id", mUserId);
            json.put("source", mSource);
            json.put("android", 1);
        } catch(JSONException ex) {
            LOG.w(TAG, "Exception", ex);
        }

        // The contact sits in its own try so a failure here still leaves id, source and android in
        // the body; mContact must be set, since its getters are called directly.
        try {
            JSONObject cJson = new JSONObject();
            cJson.put("first_name", mContact.getFirstName());
            cJson.put("last_name", mContact.getLastName());
            cJson.put("phoneNumber", mContact.getPhoneNumber());
            json.put("contact", cJson);
        } catch(JSONException ex) {
            LOG.w(TAG, "Exception", ex);
        }

        StringEntity entity = null;

        try {
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch(UnsupportedEncodingException ex) {
            LOG.w(TAG, "Exception", ex);
        }

        return entity;
    }
}
