/*
 * Base for the app's activities. It opens a Flurry analytics session in onStart and ends it in
 * onStop, so each session spans the visible period.
 */
package com.lorberix.activity;

import android.support.v7.app.ActionBarActivity;

import com.flurry.android.FlurryAgent;

public abstract class WeaveActivity extends ActionBarActivity {
	@Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
	
    @Override
    protected void onStop()
    {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
}
