/*
 * Shows the connections the user shares with another user, filled in once from a single bus event.
 * onCreate builds the list and its adapter, and a missing user id shows the empty state at once.
 * While resumed, the activity is registered on the bus and asks Persons for the connections at
 * most once per resume until a list has been shown. The event handler passes the list to
 * showPersons, which fills the adapter and swaps the progress view for the list or the empty view.
 * Each row is drawn by the nested adapter, which loads pictures through the image loader.
 */
package com.lorberix.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorberix.CircleDrawable;
import com.lorberix.ConnectionsBackClicked;
import com.lorberix.FullCommonConnectionsLoaded;
import com.lorberix.LOG;
import com.lorberix.R;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Person;
import com.lorberix.model.Persons;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the connections the current user has in common with the user in EXTRA_USER_ID: picture,
 * name and title of each. The list is asked for while the screen is resumed and arrives as a
 * FullCommonConnectionsLoaded event.
 */
public class ConnectionsActivity extends WeaveActivity {
    public static final String EXTRA_USER_ID = "com.lorberix.extra.USER_ID";

    private static final String TAG = "ConnectionsActivity";

    private WeaveApplication mApp;
    private String mUserId;
    private ConnectionsAdapter mAdapter;
    private View mProgress;
    private View mEmpty;
    /**
     * Set by showPersons and never cleared, so no request is sent after a list has been shown.
     */
    private boolean mLoaded = false;
    /**
     * Keeps a second onResume from sending a duplicate request while one is outstanding.
     */
    private boolean mRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (WeaveApplication) getApplication();

        setContentView(R.layout.connections);
        getSupportActionBar().setTitle(R.string.connections_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUserId = getIntent().getStringExtra(EXTRA_USER_ID);

        mAdapter = new ConnectionsAdapter(this);
        ListView list = (ListView) findViewById(R.id.connections_list);
        list.setAdapter(mAdapter);
        mProgress = findViewById(R.id.connections_progress);
        mEmpty = findViewById(R.id.connections_empty);

        if (mUserId == null) {
            LOG.e(TAG, "Opened without a user id");
            showPersons(new ArrayList<Person>());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause, so the list is requested here:
        // an answer that arrived while paused would be lost.
        EventBus.getDefault().register(this);
        // Asks only when nothing is shown yet, nothing is pending in this resume and an id exists;
        // with a null id the empty state from onCreate stays.
        if (!mLoaded && !mRequested && mUserId != null) {
            mRequested = true;
            Persons.getInstance(mApp).getConnections(mUserId);
        }
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        // Ask again on the next resume if the answer did not come in time.
        mRequested = false;
        super.onPause();
    }

    /**
     * A null list from the event is shown as an empty list, so the empty view appears instead of
     * the spinner staying.
     */
    public void onEventMainThread(FullCommonConnectionsLoaded ev) {
        List<Person> persons = ev.getPersons();
        showPersons(persons != null ? persons : new ArrayList<Person>());
    }

    /**
     * Replaces the adapter's rows in full. The progress view is hidden on every call, and the
     * empty view is visible only when no rows remain, for example 0 persons gives the empty view
     * and 3 persons give three rows.
     */
    private void showPersons(List<Person> persons) {
        mLoaded = true;
        mAdapter.clear();
        for (Person person : persons) {
            mAdapter.add(person);
        }
        mAdapter.notifyDataSetChanged();
        mProgress.setVisibility(View.GONE);
        mEmpty.setVisibility(persons.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The event is posted before onBackPressed finishes the screen.
            EventBus.getDefault().post(new ConnectionsBackClicked());
            onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Rows of connection_item: round picture (placeholder when there is none), name and title.
     */
    private static class ConnectionsAdapter extends ArrayAdapter<Person> {
        private final LayoutInflater mInflater;
        private final DisplayImageOptions mImageOptions;

        ConnectionsAdapter(Context context) {
            // The resource id is 0 because getView inflates connection_item itself.
            super(context, 0);
            mInflater = LayoutInflater.from(context);
            // Pictures are cached in memory only, drawn round, and every missing, failed or
            // still-loading picture shows the empty_profile placeholder.
            mImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .displayer(CircleDrawable.DISPLAYER)
                    .showImageForEmptyUri(R.drawable.empty_profile)
                    .showImageOnFail(R.drawable.empty_profile)
                    .showImageOnLoading(R.drawable.empty_profile)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and all of its fields are set again below, so nothing from
            // its previous person stays.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.connection_item, parent, false);
            }
            Person person = getItem(position);

            TextView name = (TextView) view.findViewById(R.id.connection_name);
            name.setText(person.getFullName());
            TextView title = (TextView) view.findViewById(R.id.connection_title);
            String jobTitle = person.getJobTitle();
            title.setText(jobTitle);
            // The title line is hidden when the job title is null or empty, so the row does not
            // keep a blank line.
            title.setVisibility(jobTitle == null || jobTitle.isEmpty() ? View.GONE : View.VISIBLE);

            ImageView picture = (ImageView) view.findViewById(R.id.connection_picture);
            String url = person.getPictureURL();
            ImageLoader loader = ImageLoader.getInstance();
            // Without a URL, or before the loader is initialised, the placeholder is set directly.
            // Any pending load on a recycled row is cancelled first, so that an earlier person's
            // picture cannot replace the placeholder later.
            if (url == null || url.isEmpty() || !loader.isInited()) {
                if (loader.isInited()) {
                    loader.cancelDisplayTask(picture);
                }
                picture.setImageResource(R.drawable.empty_profile);
            } else {
                loader.displayImage(url, picture, mImageOptions);
            }
            return view;
        }
    }
}
