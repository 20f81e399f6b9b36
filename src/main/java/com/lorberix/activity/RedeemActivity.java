/*
 * Hosts RedeemFragment and listens on the default EventBus while it is in the foreground. A
 * GroupInviteRedeemed event adds its group to the Groups store and brings CoreAppActivity forward
 * to show that group. The Up button posts RedeemBackClicked before acting as Back.
 */
package com.lorberix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.lorberix.GroupInviteRedeemed;
import com.lorberix.R;
import com.lorberix.RedeemBackClicked;
import com.lorberix.WeaveApplication;
import com.lorberix.fragment.RedeemFragment;
import com.lorberix.model.Group;
import com.lorberix.model.Groups;

import de.greenrobot.event.EventBus;

public class RedeemActivity extends WeaveActivity {

	private WeaveApplication mApp;
	
	@Override
	protected void onCreate(Bundle savedinstanceState) {
		super.onCreate(savedinstanceState);
		mApp = (WeaveApplication) getApplication();
		setContentView(R.layout.content_frame);
		getSupportActionBar().setTitle(R.string.redeem_activity_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    // The fragment fills content_frame from the layout set just above.
	    transaction.add(R.id.content_frame, new RedeemFragment());
	    transaction.commit();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Registering in onResume and unregistering in onPause means events posted while the
    	// activity is paused are not delivered here.
    	EventBus.getDefault().register(this);
    }
    
    @Override
    protected void onPause() {
    	EventBus.getDefault().unregister(this);
    	super.onPause();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Respond to the action bar's Up/Home button
    	boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Tell the event bus
            	EventBus.getDefault().post(new RedeemBackClicked());
                onBackPressed();
                returnValue = true;
                break;
            default:
            	// Any other item goes to the base handler, and its result is returned.
            	returnValue = super.onOptionsItemSelected(item);
                break;
        }
    	return returnValue;
    }
    
    /**
     * EventBus finds this handler by its onEvent name and the GroupInviteRedeemed parameter type.
     */
    public void onEvent(GroupInviteRedeemed event) {
    	// Grab the new group and add it to the group store
    	Group group = event.getGroup();
    	Groups groups = Groups.getInstance(mApp);
    	groups.add(group);
    	// Launch CoreAppActivity
    	Intent intent = new Intent(this, CoreAppActivity.class);
    	intent.setAction(CoreAppActivity.ACTION_SHOW_GROUP);
        // With CLEAR_TOP, if CoreAppActivity is already in the task, the activities above it are
        // cleared, this one included, instead of a new copy stacking on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(CoreAppActivity.EXTRA_ADD_GROUP, group);
    	startActivity(intent);
    }

}
