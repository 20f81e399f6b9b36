/*
 * Stand-in for Flurry Analytics' FlurryAgent (the old com.flurry.android SDK, not served by any
 * registry here in a form with onStartSession(Context, String)). It sends nothing: it only logs
 * the session start and end that WeaveActivity reports.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * apiKey is ignored here; Flurry itself uses it to identify the app.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end: " + context.getClass().getSimpleName());
    }
}
