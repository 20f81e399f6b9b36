/*
 * Fetches the signed-in user's invite message, showing a loading layout until it arrives, and then
 * adds an InviteMessageFragment for the contacts passed in the intent. Without the contacts extra,
 * or when the message request fails, it shows a failure toast and closes. The up arrow posts
 * InviteBackClicked before going back.
 */
package com.lorberix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.lorberix.InviteBackClicked;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.WeaveApplication;
import com.lorberix.fragment.InviteMessageFragment;
import com.lorberix.model.Contact;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class InviteMessageActivity extends ActionBarActivity {
	public static final String EXTRA_CONTACTS = "com.lorberix.InviteMessageActivity.EXTRA_CONTACTS";
	public static final String EXTRA_SOURCE = "com.lorberix.InviteMessageActivity.EXTRA_SOURCE";
	
    private static final String TAG = "InviteMessageActivity";
    
	private WeaveApplication mApp;
	private WeaveApi mWeaveApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (WeaveApplication) getApplication();
		mWeaveApi = mApp.weaveApi;
		
		setContentView(R.layout.loading_frame);
		
		getSupportActionBar().setTitle(R.string.invite_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		// Only the presence of the extra is checked; the list and EXTRA_SOURCE are handed to the
		// fragment as read, and source is null if that extra was not set.
		boolean haveContacts = intent.hasExtra(EXTRA_CONTACTS);
		if (haveContacts) {
			@SuppressWarnings("unchecked")
			final
			ArrayList<Contact> contacts = (ArrayList<Contact>) intent.getSerializableExtra(EXTRA_CONTACTS);
			final String source = intent.getStringExtra(EXTRA_SOURCE);
			final String userId = mApp.localstore.loadUserData().id;
			
			mWeaveApi.getInviteMessage(userId, new WeaveApi.InviteMessageCallback() {

				@Override
				public void onSuccess(String mailMessage, String smsMessage, String otherMessage) {
					FragmentTransaction t = getSupportFragmentManager().beginTransaction();
					// Of the three returned messages only the mail text goes to the fragment,
					// which fills the content_frame of the loading layout.
					t.add(R.id.content_frame, InviteMessageFragment.getInstance(mailMessage, contacts, source));
					t.commit();
				}

				@Override
				public void onFailure(String message) {
					Toast.makeText(InviteMessageActivity.this, R.string.failed_to_send_invite, Toast.LENGTH_SHORT).show();
					finish();
				}
				
			});
		} else {
			LOG.e(TAG, "Tried to invite, but did not find any contacts.");
			Toast.makeText(this, R.string.failed_to_send_invite, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			EventBus.getDefault().post(new InviteBackClicked());
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
