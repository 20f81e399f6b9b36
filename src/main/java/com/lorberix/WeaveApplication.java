/*
 * Sets up process-wide services once, when the application starts: the local store and API client
 * kept in public fields, the activity tracker, the Persons EventBus subscriber, the image loader
 * and Parse, then the Parse installation id and the Android ID. Static fields hold the foreground
 * activity, updated from lifecycle callbacks, and a fragment that callers set themselves.
 */
package com.lorberix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.lorberix.model.Persons;
import com.lorberix.model.api.WeaveApi;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;

import de.greenrobot.event.EventBus;

/**
 * The application: holds the local store and the API, starts analytics, the image loader and
 * Parse, and keeps track of the activity and fragment the user sees.
 */
public class WeaveApplication extends Application {

    public static final String TAG = "WeaveApplication";

    private static Activity sCurrentActivity;
    private static Fragment sCurrentFragment;

    public WeaveApi weaveApi;
    public LocalStore localstore;
    public String mParseInstallId;
    public String mDeviceId;

    @Override
    public void onCreate() {
        super.onCreate();
        localstore = new LocalStore(this);
        weaveApi = WeaveApi.get(this);
        ActivityTracker.getInstance(this);
        // Persons reloads the people when the location changes.
        EventBus.getDefault().register(Persons.getInstance(this));

        // ImageLoader must be initialised before its first display, including CircleDrawable's
        // DISPLAYER; default settings are used.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(Config.local("https://api.parse.com/1/"))
                .build());
        // Read only after Parse.initialize, on which the current installation depends.
        mParseInstallId = ParseInstallation.getCurrentInstallation().getInstallationId();
        mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                setCurrentActivity(activity);
            }

            public void onActivityPaused(Activity activity) {
                // Clears only if the pausing activity is still the current one, so a pause that
                // arrives after the next activity has resumed does not wipe it.
                if (sCurrentActivity == activity) {
                    setCurrentActivity(null);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = activity;
    }

    public static Fragment getCurrentFragment() {
        return sCurrentFragment;
    }

    public static void setCurrentFragment(Fragment fragment) {
        // Nothing in this class sets this; callers decide which fragment counts as current.
        sCurrentFragment = fragment;
    }
}
