/*
 * Contact-picking screen for sharing. Three action-bar tabs (Mail, SMS, Share) swap fragments in
 * content_frame, and a search view in the action bar's custom view turns typed text into EventBus
 * search events. Each tab listener posts its own selection event, swaps between the search view
 * and a "Share" title, and rebuilds the menu so that onCreateOptionsMenu shows the share action
 * only on the Mail tab. The optional EXTRA_SOURCE string is handed to the two contact fragments,
 * and the Up and share actions are reported as events for whichever fragment subscribes.
 */
package com.lorberix.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorberix.ContactSearchCancelledEvent;
import com.lorberix.ContactSearchEvent;
import com.lorberix.R;
import com.lorberix.ShareBackClicked;
import com.lorberix.ShareEmailTabSelected;
import com.lorberix.ShareShareTabSelected;
import com.lorberix.ShareSmsTabSelected;
import com.lorberix.ShareWithContacts;
import com.lorberix.fragment.EmailContactsFragment;
import com.lorberix.fragment.PhoneContactsFragment;
import com.lorberix.fragment.ShareFragment;

import de.greenrobot.event.EventBus;

public class ShareWeaveActivity extends ActionBarActivity {

	private SearchView mSearchView;
	private TextView mTitle;
    private ActionBar.Tab mShareTab;
    private ActionBar.Tab mTextTab;
    private ActionBar.Tab mMailTab;
    private LinearLayout mLayout;
    /**
     * Stays null when the intent lacks EXTRA_SOURCE, and is passed on as-is to the contact
     * fragments.
     */
    private String mSource;
    public static final String EXTRA_SOURCE = "com.lorberix.activity.ShareWeaveActivity.EXTRA_SOURCE";
	/**
	 * The tags let a tab find a fragment it already added before creating a new one.
	 */
	protected static final String SHARE_FRAGMENT_TAG = "share";
	protected static final String PHONE_FRAGMENT_TAG = "phone";
	protected static final String MAIL_FRAGMENT_TAG = "mail";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent.hasExtra(EXTRA_SOURCE)){
		    mSource = intent.getStringExtra(EXTRA_SOURCE);
		}
		
		setContentView(R.layout.content_frame);
		
	    final ActionBar actionBar = getSupportActionBar();

        // Show home, up and the custom view instead of the title
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        
        // Use tab navigation
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Create the three tabs
        setupMailTab(actionBar);
        // Call order sets tab order: Mail, SMS, Share. Adding the first tab in tab mode selects
        // it, so the Mail listener runs here, before mSearchView and mTitle exist; the listeners'
        // null checks cover that.
        setupTextTab(actionBar);
        setupShareTab(actionBar);

        // Setup the rest of our action bar
        Resources res = getResources();
        mLayout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout.setGravity(Gravity.CENTER_VERTICAL);
        mLayout.setLayoutParams(layoutParams);
        mSearchView = new SearchView(this);
        mSearchView.setQueryHint(getString(R.string.share_search_hint));
        ViewGroup.LayoutParams searchViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSearchView.setLayoutParams(searchViewParams);
        mLayout.addView(mSearchView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setCustomView(mLayout);
        mTitle = new TextView(this);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.share_title_font_size));
        // Hidden at first; only the Share tab shows it, in place of the search view.
        mTitle.setText("Share");
        mTitle.setVisibility(View.GONE);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = res.getDimensionPixelSize(R.dimen.share_title_horizontal_margin);
        titleLayoutParams.setMargins(margin, 0, margin, 0);
        mTitle.setLayoutParams(titleLayoutParams);
        mLayout.addView(mTitle);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the default behavior; searches are driven by
                // each text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
            	// Non-empty text posts a search with the query, for example "an" after two
            	// keystrokes. Empty or null text posts a cancellation, so listeners drop their
            	// filter.
            	if (s != null && s.length() != 0) {
            		EventBus.getDefault().post(new ContactSearchEvent(s));
            	} else {
            		EventBus.getDefault().post(new ContactSearchCancelledEvent());
            	}
                return true;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
            	// Returning true overrides the SearchView's default close behavior of clearing and
            	// collapsing; the view stays expanded and only the cancellation is posted.
            	EventBus.getDefault().post(new ContactSearchCancelledEvent());
                return true;
            }
        });
        
        // Show the search view expanded rather than iconified
        mSearchView.setIconified(false);

        // A bit of a hack, ensures keyboard input goes to the search view.
        mLayout.requestFocus();
	}

	private void setupShareTab(final ActionBar actionBar) {
		mShareTab = actionBar.newTab();
        mShareTab.setText("Share");
        mShareTab.setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction t) {
			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction t) {
		    	EventBus.getDefault().post(new ShareShareTabSelected());
		    	supportInvalidateOptionsMenu();
                actionBar.setTitle("Share");
                // Only the Share tab swaps the search view out for the static title.
                if(mSearchView != null){
	                mTitle.setVisibility(View.VISIBLE); 
	                mSearchView.setVisibility(View.GONE);
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
        	    // replace removes the other tabs' fragments from content_frame, so a tab's
        	    // fragment is usually rebuilt when the tab is selected again. The tag lookup skips
        	    // the transaction while a fragment with this tag is still registered. The
        	    // transaction the listener receives goes unused; a separate one is committed.
        	    Fragment fragment = fragmentManager.findFragmentByTag(SHARE_FRAGMENT_TAG);
        	    if(fragment == null){
	        	    fragment = new ShareFragment();
	        	    FragmentTransaction transaction = fragmentManager.beginTransaction();
	        	    transaction.replace(R.id.content_frame, fragment, SHARE_FRAGMENT_TAG);
	        	    transaction.commit();
        	    }
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction t) {
			}
			
		});
        actionBar.addTab(mShareTab);
		
	}

	private void setupTextTab(final ActionBar actionBar) {
		mTextTab = actionBar.newTab();
        mTextTab.setText("SMS");
        mTextTab.setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction t) {
			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction t) {
		    	EventBus.getDefault().post(new ShareSmsTabSelected());
		    	supportInvalidateOptionsMenu();
                if(mSearchView != null){
	                mTitle.setVisibility(View.GONE);
	                mSearchView.setVisibility(View.VISIBLE);
	                // Clearing the query and dropping focus means each contact tab starts
	                // unfiltered, with the search view not focused.
	                mSearchView.setQuery("", false);
	                mSearchView.clearFocus();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
        	    Fragment fragment = fragmentManager.findFragmentByTag(PHONE_FRAGMENT_TAG);
        	    if(fragment == null){
        	    	// The phone-contacts fragment gets the source string through its factory.
        	    	fragment = PhoneContactsFragment.newInstance(mSource);
	        	    FragmentTransaction transaction = fragmentManager.beginTransaction();
	        	    transaction.replace(R.id.content_frame, fragment, PHONE_FRAGMENT_TAG);
	        	    transaction.commit();
        	    }
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction t) {
			}
			
		});
        actionBar.addTab(mTextTab);
		
	}

	private void setupMailTab(final ActionBar actionBar) {
		mMailTab = actionBar.newTab();
        mMailTab.setText("Mail");
        mMailTab.setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction t) {
			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction t) {
		    	EventBus.getDefault().post(new ShareEmailTabSelected());
		    	supportInvalidateOptionsMenu();
                if(mSearchView != null){
	                mTitle.setVisibility(View.GONE);
	                mSearchView.setVisibility(View.VISIBLE);
	                mSearchView.setQuery("", false);
	                mSearchView.clearFocus();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
        	    Fragment fragment = fragmentManager.findFragmentByTag(MAIL_FRAGMENT_TAG);
        	    if(fragment == null){
        	    	// Same pattern as the SMS tab, but with the email-contacts fragment and its
        	    	// own tag.
        	    	fragment = EmailContactsFragment.newInstance(mSource);
	        	    FragmentTransaction transaction = fragmentManager.beginTransaction();
	        	    transaction.replace(R.id.content_frame, fragment, MAIL_FRAGMENT_TAG);
	        	    transaction.commit();
        	    }
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction t) {
			}
			
		});
        actionBar.addTab(mMailTab);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        
        ActionBar actionBar = getSupportActionBar();
        Tab selectedTab = actionBar.getSelectedTab();
        // An identity check against the stored Mail tab. mMailTab is assigned before addTab, so
        // the check also works during the first automatic selection. Each tab selection
        // invalidates the menu and reruns this.
        if (selectedTab == mMailTab) {
        	shareItem.setVisible(true);
        } else {
        	shareItem.setVisible(false);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Respond to the action bar's Up/Home button
        boolean returnValue = true;
    	switch (item.getItemId()) {
            case android.R.id.home:
            	// Back button
            	EventBus.getDefault().post(new ShareBackClicked());
                onBackPressed();
                break;
            case R.id.action_share:
            	// Share button, tell the listeners!
            	EventBus.getDefault().post(new ShareWithContacts());
            	break;
            default:
            	returnValue = super.onOptionsItemSelected(item);
                break;
        }
    	return returnValue;
    }
}
