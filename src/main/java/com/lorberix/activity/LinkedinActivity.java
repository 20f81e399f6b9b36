/*
 * Drives sign-in with LinkedIn: the activity shows a loading layout and hosts a
 * LinkedInOAuthFragment, and onDone takes the credential result of that OAuth step. onDone then
 * chains three WeaveApi calls, each started from the previous call's success callback: fetch the
 * LinkedIn profile with the token, create or update the app's user, then save the full profile.
 * The token and then the user data are written to the application's LocalStore along the way, and
 * the status text changes at each step. Most failures log and show the shared error dialog, and
 * the chain goes no further.
 */
package com.lorberix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.google.api.client.auth.oauth2.Credential;
import com.google.code.linkedinapi.schema.Person;
import com.lorberix.ActivityTracker;
import com.lorberix.LOG;
import com.lorberix.LocalStore;
import com.lorberix.R;
import com.lorberix.WeaveApplication;
import com.lorberix.fragment.LinkedInOAuthFragment;
import com.lorberix.linkedin.AsyncResourceLoader;
import com.lorberix.model.LinkedInPersonFromJsonConverter;
import com.lorberix.model.api.WeaveApi;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedinActivity extends WeaveActivity {

    /**
     * Log tag for every LOG call in this class, including those in the nested callbacks.
     */
    private static String TAG = "LinkedinActivity";
    private TextView mTextView;
    protected WeaveApplication mApp = null;
    private WeaveApi mWeaveAPI = null;

    /**
     * Turns the profile JSON into a Person. It is built in the constructor, so it exists before
     * onCreate runs.
     */
    private LinkedInPersonFromJsonConverter mLinkedInPersonConverter;

    public LinkedinActivity() {
        super();
        mLinkedInPersonConverter = new LinkedInPersonFromJsonConverter();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        mApp = (WeaveApplication) getApplication();
        // The shared API client that makes all three network calls in onDone.
        mWeaveAPI = mApp.weaveApi;
        mTextView = (TextView)findViewById(R.id.text);

        FragmentManager fm = getSupportFragmentManager();

        // The OAuth fragment is added only when the content slot is empty. After recreation the
        // fragment manager restores the old fragment, so this check keeps a second one from
        // stacking on top.
        if(fm.findFragmentById(android.R.id.content)==null)
        {
            LinkedInOAuthFragment frag = new LinkedInOAuthFragment();
            fm.beginTransaction().add(android.R.id.content, frag).commit();
        }
    }

    /**
     * result.data is the Credential; its access token is tracked, stored, and then used to start
     * the profile chain.
     */
    public void onDone(AsyncResourceLoader.Result<Credential> result)
    {
        // Record that the user authorized the app.
        JSONObject json = new JSONObject();
        try {
            // If put fails, the event is still tracked, with an empty JSON object.
            json.put("data", result.data.getAccessToken().toString());
        } catch (JSONException e) {
            LOG.e(TAG, "Exception", e);
        }
        ActivityTracker.getInstance(mApp).track("linkedin_authorized", json);
        
        LOG.d(TAG, "Token received.");
        // The expiry comes as epoch milliseconds and is wrapped in a Date, both for the log and
        // for LocalStore.
        long expiryMillis = result.data.getExpirationTimeMilliseconds();
        Date date = new Date(expiryMillis);
        LOG.d(TAG, "expiry = "+date);
        
        // Save the access data into the local store.
        LocalStore.AccessData accessdata = mApp.localstore.new AccessData();
        accessdata.accessToken = result.data.getAccessToken().toString();
        accessdata.expiryDate = date;
        // A final copy, so the anonymous callbacks below can pass the token to update().
        final String token = accessdata.accessToken;
        mApp.localstore.saveAccessData(accessdata);
        
        // Fetch the LinkedIn profile with the token
        mTextView.setText(R.string.linkedin_signing_in);
        mWeaveAPI.getLinkedinProfile(accessdata.accessToken, 
        		new WeaveApi.UpdateCallback() {

			@Override
			public void onSuccess(JSONObject jsonobj) {
				
				LOG.d(TAG, String.format("getLinkedinProfile() returned %s", jsonobj.toString()));
				
				// A null Person means the profile JSON could not be converted. The step is tracked
				// as failed and the chain stops here.
				final Person person = mLinkedInPersonConverter.getPerson(jsonobj);
				if (person == null) {
                    ActivityTracker.getInstance(mApp).track("linkedin_user_failed");
                    showConnectionFailure();
                    return;
				}
				String email = null;
				try {
					// emailAddress may be absent or JSON null; either way email stays null and is
					// passed to update() as null.
					if (!jsonobj.isNull("emailAddress")) {
						email = jsonobj.getString("emailAddress");
					}
				} catch (JSONException e) {
					LOG.e(TAG, "Exception", e);
				} 
				mTextView.setText(R.string.linkedin_creating_account);
				String linkedInId = person.getId();
				// Second step: create or update the user, keyed by the LinkedIn id.
				mWeaveAPI.update(linkedInId, email, person, token, new WeaveApi.UpdateCallback(){

					@Override
					public void onSuccess(JSONObject jsonObj) {
				      String userId;
						try {
							userId = jsonObj.getString("id");
							// Only a non-empty id goes on. An empty id returns without a dialog. A
							// missing first_name, last_name, picture_url or linkedin_id throws
							// before saveUserData runs, so nothing is saved and the chain stops.
							if(userId !=null && !userId.isEmpty()){

								// Save the user data into the local store.
								LocalStore.UserData userdata = ((WeaveApplication)getApplication()).localstore.new UserData();
								userdata.id = userId;
								userdata.firstname = jsonObj.getString("first_name");
								userdata.lastname = jsonObj.getString("last_name");
								userdata.picture_url = jsonObj.getString("picture_url");
								userdata.linkedin_id = jsonObj.getString("linkedin_id");
								((WeaveApplication)getApplication()).localstore.saveUserData(userdata);
							} else return;
					 
						} catch (JSONException e) {
							LOG.e(TAG, "Exception", e);
						return;
			
						}
						mTextView.setText(R.string.linkedin_saving_account_info);
						// Third step: store the full Person under the app's user id.
						mWeaveAPI.saveFullProfile(userId, person, new WeaveApi.SaveCallback() {
	  					
	  						@Override
						    public void onSuccess(final JSONObject jsonobj) {
						    	// Record the save and stop waiting around.
								JSONObject json = new JSONObject();
								try {
									LOG.v(TAG, "SaveFullProfile succeeded.");
									json.put("user_id", userId);
		                            ActivityTracker.getInstance(mApp).track("linkedin_user_saved", json);
				                    // finish() sits inside the try, so it runs only after the
				                    // tracking payload is built.
				                    finish();
								} catch (JSONException e) {
									LOG.e(TAG, "Exception", e);
								} 
						    
						    }
	  	
	  						@Override
						    public void onFailure(final JSONObject jsonobj) {
	  							LOG.e(TAG, "failed on Weave save fullprofile call.");
						    	// On failure this activity stays open behind the dialog.
						    	showConnectionFailure();
						    }
	  					});

						// The tutorial starts right after saveFullProfile is issued, without
						// waiting for its callback. This activity finishes later, and only if the
						// save succeeds.
						Intent i = new Intent(LinkedinActivity.this, TutorialActivity.class);
						startActivity(i);
						
					}

					@Override
					public void onFailure(JSONObject jsonobj) {
						LOG.e(TAG, "failed on Weave update user call with msg :"+jsonobj);
						showConnectionFailure();
					}
				});
			}

			@Override
			public void onFailure(JSONObject jsonobj) {
				LOG.e(TAG, "failed to get LinkedIn profile with msg :"+jsonobj);
				showConnectionFailure();
			}
        });
    }
    
    /**
     * runOnUiThread lets this be called from the network callbacks. The outer activity is captured
     * because inside the Runnable, this refers to the Runnable.
     */
    private void showConnectionFailure() {
    	final Activity activity = this;
    	runOnUiThread(new Runnable(){

			@Override
			public void run() {
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		    	alertDialog.setTitle(R.string.error);
		    	alertDialog.setMessage(R.string.connection_error);
		    	alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// OK only dismisses the dialog and does not finish the activity.
		    			dialog.cancel();
		    		}
		    	});
				alertDialog.show();
			}

    		
    	});

	}

	@Override
	protected void onDestroy() {
		// Cancel all croutons (the notification bar) so none show up after the activity is gone
		Crouton.cancelAllCroutons();
		super.onDestroy();
	}
    

}
