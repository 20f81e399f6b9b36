package com.lorberix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorberix.LOG;
import com.lorberix.LocalStore;
import com.lorberix.LoginPageSwiped;
import com.lorberix.LoginPressed;
import com.lorberix.OnboardingPage;
import com.lorberix.R;
import com.lorberix.WeaveApplication;
import com.lorberix.fragment.OnboardingPageFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The launcher: sends a signed-in user straight on to CoreAppActivity (passing on a tapped chat
 * notification), otherwise shows the onboarding pages and the LinkedIn sign-in button.
 */
public class LoginActivity extends WeaveActivity {

    private static final String TAG = "LoginActivity";

    private WeaveApplication mApp;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (WeaveApplication) getApplication();

        // Finished right away so that back from CoreAppActivity does not land on the sign-in
        // screen.
        if (isSignedIn()) {
            openCoreApp();
            finish();
            return;
        }
        // The notification's extras are not kept; after signing in the user does not land on the
        // message.
        if (CoreAppActivity.ACTION_SHOW_MESSAGE.equals(getIntent().getAction())) {
            LOG.w(TAG, "Message notification opened while signed out; showing sign-in.");
        }

        setContentView(R.layout.login);

        mPager = (ViewPager) findViewById(R.id.login_pager);
        mPager.setAdapter(new OnboardingPagerAdapter(getSupportFragmentManager(), onboardingPages()));
        // Reports each page the user reaches, by its zero-based index.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                EventBus.getDefault().post(new LoginPageSwiped(position));
            }
        });

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LoginPressed());
                // This activity stays underneath during sign-in; onRestart closes it once the user
                // is signed in.
                startActivity(new Intent(LoginActivity.this, LinkedinActivity.class));
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a completed sign-in (e.g. the user leaves CoreAppActivity): the onboarding
        // screen has nothing more to offer.
        if (isSignedIn()) {
            LOG.d(TAG, "Signed in meanwhile, closing the sign-in screen.");
            finish();
        }
    }

    /**
     * True when the store holds a user id and an access token that has not expired yet.
     */
    private boolean isSignedIn() {
        LocalStore.UserData user = mApp.localstore.loadUserData();
        LocalStore.AccessData access = mApp.localstore.loadAccessData();
        // An empty id or token counts as signed out, and so does a token whose expiry is exactly
        // now. Both stored objects and expiryDate must be non-null, since they are used without a
        // check.
        return user.id != null && user.id.length() > 0
                && access.accessToken != null && access.accessToken.length() > 0
                && access.expiryDate.after(new Date());
    }

    /**
     * Opens the main screen; a message notification's action and extras are passed on, and the
     * main screen then shows the matches list, where the chat with the sender is.
     */
    private void openCoreApp() {
        Intent intent = new Intent(this, CoreAppActivity.class);
        // Reuses a CoreAppActivity already in the task (it is singleTop) instead of stacking one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent received = getIntent();
        if (CoreAppActivity.ACTION_SHOW_MESSAGE.equals(received.getAction())) {
            intent.setAction(CoreAppActivity.ACTION_SHOW_MESSAGE);
            // Extras are copied only when the notification carried some.
            if (received.getExtras() != null) {
                intent.putExtras(received.getExtras());
            }
            LOG.d(TAG, "Passing a message notification on to CoreAppActivity.");
        }
        startActivity(intent);
    }

    /**
     * The list order is the page order in the pager.
     */
    private List<OnboardingPage> onboardingPages() {
        List<OnboardingPage> pages = new ArrayList<OnboardingPage>();
        pages.add(new OnboardingPage(getString(R.string.onboarding_page_1), R.drawable.onboarding_1));
        pages.add(new OnboardingPage(getString(R.string.onboarding_page_2), R.drawable.onboarding_2));
        pages.add(new OnboardingPage(getString(R.string.onboarding_page_3), R.drawable.onboarding_3));
        return pages;
    }

    /**
     * One OnboardingPageFragment per page.
     */
    private static class OnboardingPagerAdapter extends FragmentPagerAdapter {

        private final List<OnboardingPage> mPages;

        OnboardingPagerAdapter(FragmentManager fm, List<OnboardingPage> pages) {
            super(fm);
            mPages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for positions the FragmentManager holds no fragment for yet;
            // FragmentPagerAdapter keeps created pages in memory, which is fine for three.
            return OnboardingPageFragment.newInstance(mPages.get(position));
        }

        @Override
        public int getCount() {
            return mPages.size();
        }
    }
}
