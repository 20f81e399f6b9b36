/*
 * Gathers a user's id, email, profile Person, access token and last-seen time through setters.
 * build() then turns them into a UTF-8 JSON request body of the form {user: {...}, access_token,
 * android}. Last-seen, profile fields and the token are each added only when set. Setters must run
 * before build(), which returns null if encoding or JSON assembly fails.
 */
package com.lorberix.model.api;

import com.google.code.linkedinapi.schema.Person;
import com.lorberix.Assert;
import com.lorberix.LOG;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRequestBuilder {

    private static final String TAG  = "UpdateRequestBuilder";
    private String mUserId;
    private String mEmail;
    private Person mPerson;
    private String mAccessToken;
    /**
     * Zero means unset; any other value is divided by 1000 before sending, so 1500000 becomes 1500
     * by integer division.
     */
    private long mLastSeen = 0;

    public StringEntity build() {
        StringEntity entity = null;

        Assert.isNotNull(TAG, mUserId, "userid is null.");

        try {
            JSONObject json = new JSONObject();
            JSONObject userJson = new JSONObject();

            userJson.put("id", mUserId);

            if(mLastSeen != 0) {
                userJson.put("last_seen_at", mLastSeen / 1000);
            }

            //person field is available, add stuff from person
            if(mPerson != null) {

                // The email is written only together with profile data, so an email set without a
                // Person is left out of the body.
                userJson.put("emailAddress", mEmail);
                userJson.put("firstName", mPerson.getFirstName());
                userJson.put("headline", mPerson.getHeadline());
                userJson.put("industry", mPerson.getIndustry());
                userJson.put("lastName", mPerson.getLastName());
                userJson.put("pictureUrl", mPerson.getPictureUrl());
                userJson.put("publicProfileUrl", mPerson.getPublicProfileUrl());
                userJson.put("summary", mPerson.getSummary());

                // Besides the flat pictureUrl, the picture is repeated as a one-item list with a
                // "_total" of "1" and a "values" array.
                if(mPerson.getPictureUrl() != null) {
                    JSONArray urlArray = new JSONArray();
                    urlArray.put(mPerson.getPictureUrl());

                    JSONObject pictureUrls = new JSONObject();
                    pictureUrls.put("_total", "1");
                    pictureUrls.put("values", urlArray);

                    userJson.put("pictureUrls", pictureUrls);
                }

                if(mPerson.getLocation() != null) {
                    JSONObject location = new JSONObject();
                    JSONObject country = new JSONObject();

                    // The country object is attached only when the location has a country, while
                    // the location name is written either way.
                    if(mPerson.getLocation().getCountry() != null) {
                        country.put("code", mPerson.getLocation().getCountry().getCode());
                        location.put("country", country);
                    }

                    location.put("name", mPerson.getLocation().getName());

                    userJson.put("location", location);
                }
            }

            json.put("user", userJson);

            //if access token available, add it to the json too
            if(mAccessToken != null) {
                // The android flag sits beside the token, so it is sent only when a token is set.
                json.put("access_token", mAccessToken);
                json.put("android", true);
            }

            // the access token is left out of the log
            LOG.d(TAG, "json=" + userJson.toString());

            // The body is encoded explicitly as UTF-8.
            entity = new StringEntity(json.toString(), "UTF-8");

        } catch(UnsupportedEncodingException ex) {
            LOG.w(TAG, "Exception", ex);
        } catch (JSONException ex) {
            LOG.w(TAG, "Exception", ex);
        }

        // Null when either exception above was caught, so callers must check before using the
        // entity.
        return entity;
    }

    public void setUserId(String id) {
        this.mUserId = id;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public void setPerson(Person p) {
        this.mPerson = p;
    }

    public void setAccessToken(String s) {
        mAccessToken = s;
    }

    public void setLastSeen(long seen) {
        mLastSeen = seen;
    }
}
