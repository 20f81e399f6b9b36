/*
 * Starts the launcher activity under Robolectric and checks that startup created the custom
 * application, initialized the shared image loader, and set up the API client and local store.
 */
package com.lorberix;

import com.lorberix.activity.LoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestCase {

    @Test
    public void launcherOpensWithTheApplicationAndImageLoaderReady() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof WeaveApplication);
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(app().weaveApi != null && app().localstore != null);
    }
}
