package com.lorberix;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of typefaces loaded from assets, so each font file is read only once.
 */
public final class Typefaces {
    private static final String TAG = "Typefaces";

    private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

    private Typefaces() {
    }

    /**
     * Returns the typeface at the given asset path (e.g. "fonts/Roboto-Light.ttf"), or null if it
     * cannot be loaded.
     */
    public static Typeface get(Context context, String assetPath) {
        // The lookup and the load run under the map's lock, so two threads never read the same
        // font file at once.
        synchronized (sCache) {
            Typeface typeface = sCache.get(assetPath);
            if (typeface == null) {
                try {
                    // The application context's assets are used, so the cache keeps no reference
                    // to the caller's context.
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
                    sCache.put(assetPath, typeface);
                } catch (Exception e) {
                    LOG.e(TAG, "Could not load typeface '" + assetPath + "'", e);
                    // A failed load is not cached, so the next call tries the file again.
                    return null;
                }
            }
            return typeface;
        }
    }
}
