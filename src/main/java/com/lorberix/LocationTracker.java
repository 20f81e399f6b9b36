/*
 * Finds the device's location through Android's LocationManager, uploads it to the server through
 * WeaveApi, and reports the outcome on the default EventBus as LocationChanged or LocationError.
 * The constructor starts a live request at once through getLocation. That request listens on every
 * enabled provider, and a 15-second timeout on the main looper stops listening and falls back to
 * the best cached fix from getLastKnownLocation. getRecentLocation instead picks among cached
 * fixes at most an hour old. Every upload goes through sendLocationUpdateToServer, whose success
 * callback writes the server's returned coordinates into the LocalStore before posting
 * LocationChanged.
 */
package com.lorberix;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTracker {
    private WeaveApplication mApp;
    private String TAG = "LocationTracker";
    protected LocationManager mLocationManager;
    private WeaveApi mWeaveApi;
    /**
     * Coarse, low-power criteria used only by isLocationProviderEnabled and
     * getBestLocationProvider; getLocation and both cached-fix pickers ignore it and scan all
     * providers.
     */
    private Criteria mCriteria = new Criteria();
    /**
     * How long getLocation waits for a live fix before the timeout falls back to a cached one.
     */
    private static final long TIMEOUT_MS = 15000; // 15 seconds
    /**
     * 1000 * 60 * 60 = 3,600,000 ms. getRecentLocation rejects cached fixes older than this, and
     * getLastKnownLocation uses half of it (1,800,000 ms) as its trade-off window between age and
     * accuracy.
     */
    private static final long MAX_FIX_INTERVAL_MS = 1000 * 60 * 60; // 1 hour
    /**
     * Localized message carried by every LocationError this class posts, whether no fix was found
     * or the upload failed.
     */
    private String mError;

    /**
     * The activity's application must be a WeaveApplication or the cast throws ClassCastException.
     * Because getLocation runs at the end, constructing a tracker immediately registers listeners
     * and can lead to an upload and an event.
     */
    public LocationTracker(Activity activity) {
        mApp = (WeaveApplication)activity.getApplication();
        mWeaveApi = mApp.weaveApi;
        Resources res = mApp.getResources();
        mError = res.getString(R.string.location_error);

        mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        mCriteria.setPowerRequirement(Criteria.POWER_LOW);

        // Must be assigned before getLocation below, which uses it straight away.
        mLocationManager = ((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE));
        getLocation();
    }

    /**
     * Picks the most accurate last known location from all providers that is no older than one hour
     * and sends it to the server.
     * @return the chosen location, or null if none is recent enough
     */
     public Location getRecentLocation() {
        long currentTime = System.currentTimeMillis();
        LOG.d(TAG, "Current time: " + currentTime);
        // Example: at now = 10,000,000 ms the cutoff is 6,400,000 ms; the comparison below is
        // strict, so a fix stamped exactly 6,400,000 is rejected.
        long oldestAcceptableTime = currentTime - MAX_FIX_INTERVAL_MS;
        LOG.d(TAG, "Oldest acceptable time: " + oldestAcceptableTime);
        long bestTime = 0;
        // Starting at Float.MAX_VALUE lets the first fresh fix win.
        float bestAccuracy = Float.MAX_VALUE;
        List<String> matchingProviders = mLocationManager.getAllProviders();
        Location bestLocation = null;

        for (String provider: matchingProviders) {
            // Returns the provider's cached fix without requesting a new one; it may be null.
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                if (time > oldestAcceptableTime) {
                    // A smaller accuracy value is a smaller error radius in meters, so it wins;
                    // equal accuracy goes to the newer fix. Example: a 20 m fix from 10 minutes
                    // ago beats a 50 m fix from 1 minute ago.
                    if (accuracy < bestAccuracy || (accuracy == bestAccuracy && time > bestTime)) {
                        bestLocation = location;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    }
                }
            }
        }
        LOG.d(TAG, "Location set to: " + bestLocation);
        // When no fix is fresh enough, nothing is uploaded and no event is posted; the caller just
        // gets null.
        if (bestLocation!=null) {
            // Upload the location to the server
            sendLocationUpdateToServer(bestLocation);
        }

        return bestLocation;
    }

    /**
     * This function turns on all of the available location providers and waits for any of them
     * to deliver a fix.  If none arrives within the timeout, the last known location is used instead.
     */
    public void getLocation() {
        // The listener callbacks and the timeout both run on the main looper, so they cannot
        // interleave. Whichever runs first cancels the other: a fix removes the timeout, and the
        // timeout removes the listener.
        final Looper looper = Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        // The anonymous Runnable is run directly on the calling thread, not posted. It serves to
        // hold the listener and the timeout as fields that can refer to each other.
        new Runnable() {
            private final LocationListener mLocationListener = new LocationListener(){
                @Override
                public void onLocationChanged(Location location) {
                    LOG.d(TAG, "Location changed (" + location.getProvider()+ ")");
                    // One removeUpdates call unregisters this listener from every provider, so
                    // only the first fix to arrive is uploaded.
                    mLocationManager.removeUpdates(this);
                    // Cancels the pending fallback so that no second upload follows.
                    handler.removeCallbacks(mTimeout);
                    sendLocationUpdateToServer(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    LOG.d(TAG, provider + " (" + status + ")");
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            private final Runnable mTimeout = new Runnable() {
                public void run() {
                    // Stop listening first, so that a late fix cannot trigger a second upload
                    // after the fallback.
                    mLocationManager.removeUpdates(mLocationListener);
                    // The fallback uses getLastKnownLocation, which has no age limit, so a cached
                    // fix of any age may be sent here.
                    Location location = getLastKnownLocation();
                    if (location != null) {
                        sendLocationUpdateToServer(location);
                    } else {
                        // Neither a live nor a cached fix exists.
                        EventBus.getDefault().post(new LocationError(mError));
                    }
                }
            };

            @Override
            public void run() {
                LOG.v(TAG, "Requesting a new location fix");
                List<String> providers = mLocationManager.getAllProviders();
                LOG.v(TAG, "Providers: " + providers.size());
                for (String provider: providers) {
                    boolean enabled = mLocationManager.isProviderEnabled(provider);
                    LOG.v(TAG, "Provider: " + provider + " (enabled: " + enabled + ")");
                    if (enabled)
                    {
                        // Zero minimum time and distance ask for updates as soon as the provider
                        // produces them; the listener stops them after the first.
                        mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, looper);
                    }
                }
                // Armed even when no provider is enabled, in which case the fallback runs after 15
                // seconds.
                handler.postDelayed(mTimeout, TIMEOUT_MS);
            }
        }.run();
    }

    public boolean isLocationProviderEnabled() {
        // With enabledOnly set to true, only enabled providers are considered; the result can be
        // null.
        String bestProvider = mLocationManager.getBestProvider(mCriteria, true);

        // The passive provider only receives fixes that other requests produce, so it alone does
        // not count as enabled location.
        if (bestProvider!=null && !bestProvider.equals(LocationManager.PASSIVE_PROVIDER)) {
           return true;
        } else {
           return false;
        }
    }

    public String getBestLocationProvider() {
        // Same lookup as isLocationProviderEnabled; callers must handle null and the passive
        // provider.
        return mLocationManager.getBestProvider(mCriteria, true);
    }

    /**
     * Picks among all cached fixes with no age limit; each candidate is compared only with the
     * current best, so the outcome can depend on provider order.
     */
    public Location getLastKnownLocation() {
        long bestTime = 0;
        float bestAccuracy = Float.MAX_VALUE;
        List<String> matchingProviders = mLocationManager.getAllProviders();
        Location bestLocation = null;

        for (String provider: matchingProviders) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                // With a 30-minute half window, a candidate replaces the best if it is more
                // accurate and at most 30 minutes older, or at least as accurate and newer, or at
                // least 30 minutes newer whatever its accuracy. Example: best is 10 m at T; 100 m
                // at T+40 min wins, 5 m at T−20 min wins, 5 m at T−40 min loses. The first
                // non-null fix wins, since bestTime starts at 0.
                if ((time > bestTime - MAX_FIX_INTERVAL_MS/2 && accuracy < bestAccuracy)
                        || (accuracy <= bestAccuracy && time > bestTime)
                        || (time >= bestTime + MAX_FIX_INTERVAL_MS/2)) {
                    bestLocation = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
            }
        }
        LOG.d(TAG, "(Last) Location set to: " + bestLocation);
        return bestLocation;
    }

    /**
     * The user id is read from the LocalStore on each call and sent with the fix's latitude and
     * longitude.
     */
    private void sendLocationUpdateToServer(final Location loc) {
        final LocalStore localstore = mApp.localstore;
        final LocalStore.UserData userdata = localstore.loadUserData();
        final String userID = userdata.id;

        LOG.i(TAG, "SaveFullProfile "+loc.getLatitude()+","+loc.getLongitude());
        mWeaveApi.updateLocation(userID, loc.getLatitude(), loc.getLongitude(), new WeaveApi.UpdateCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                LOG.i(TAG, "SaveFullProfile succeeded.");
                // Saving comes before posting, so any subscriber that reads the LocalStore on
                // LocationChanged finds the server's values. The event itself carries the device
                // fix, not the server response.
                saveUserDataToLocalStore(localstore, data);
                EventBus.getDefault().post(new LocationChanged(loc));
            }

            @Override
            public void onFailure(JSONObject data) {
                LOG.w(TAG, "failed on Weave save fullprofile call.");
                // A failed upload posts the same LocationError as the case with no fix at all.
                EventBus.getDefault().post(new LocationError(mError));
            }

        });
    }

    /**
     * Expects latitude, longitude and last_location_update in seconds; for example, 1,400,000,000
     * s becomes 1,400,000,000,000 ms for Date. getLong makes the multiplication long arithmetic,
     * so it does not overflow int.
     */
    private void saveUserDataToLocalStore(LocalStore localstore, JSONObject data) {
        try {
            // LocalStore.Location is an inner class, so it is created through the localstore
            // instance.
            LocalStore.Location location = localstore.new Location();

            location.latitude = data.getDouble("latitude");
            location.longitude = data.getDouble("longitude");
            location.lastLocationUpdate = new Date(data.getLong("last_location_update")*1000);

            localstore.saveLocation(location);

        } catch (JSONException e) {
            // A missing or non-numeric key skips the save, but the caller still posts
            // LocationChanged because the exception stops here.
            LOG.e(TAG, "Exception getting json", e);
        }
    }

}
