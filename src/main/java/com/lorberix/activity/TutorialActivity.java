package com.lorberix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.lorberix.ImagesPagerAdapter;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.TutorialEndedEvent;
import com.lorberix.WeaveApplication;

import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The first-run tutorial shown after sign-in: image pages ending in a start button. Ending it
 * records the tutorial as seen for this app version and opens CoreAppActivity; a user who has
 * already seen it for this version goes straight on.
 */
public class TutorialActivity extends WeaveActivity {

    private static final String TAG = "TutorialActivity";

    /**
     * The list order is the page order.
     */
    private static final List<Integer> TUTORIAL_IMAGES = Arrays.asList(
            R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3);

    private WeaveApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (WeaveApplication) getApplication();

        // False means the tutorial was already finished under the current app version.
        if (!mApp.localstore.isLastSetupVersionOld()) {
            LOG.d(TAG, "Tutorial already seen for this version.");
            openCoreApp();
            return;
        }

        setContentView(R.layout.tutorial);
        ViewPager pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pager.setAdapter(new ImagesPagerAdapter(getSupportFragmentManager(), TUTORIAL_IMAGES));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so a TutorialEndedEvent posted while stopped is not
        // received.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(TutorialEndedEvent event) {
        LOG.d(TAG, "Tutorial ended.");
        // Recorded before leaving, so the next launch skips the tutorial.
        mApp.localstore.setLastSetupVersion();
        openCoreApp();
    }

    private void openCoreApp() {
        Intent intent = new Intent(this, CoreAppActivity.class);
        // With an existing CoreAppActivity, the activities above it are cleared instead of a
        // second one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finished so that back from the main screen does not return to the tutorial.
        finish();
    }
}
